/*
 * Static touch position and screen origin, shared across threads.
 */
package quararo.kontrola;

public class vars {
	public static int x_koord=0;
	public static int y_koord=0;
	
	public static int nulta_koord_x=0;
	public static int nulta_koord_y=0;
}
