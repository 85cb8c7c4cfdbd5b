/*
 * Command-line check that decodes the first argument twice and prints both fields.
 */
package me.pplay.android.playmeid;

public class testDES {
	public static void main(String[] args) {
		System.out.println("厂商 :"+PlayMeId.decode(args[0]).getHsman());
		System.out.println("机型:"+PlayMeId.decode(args[0]).getHstype());
	}
}
