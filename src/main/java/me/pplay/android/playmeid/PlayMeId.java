/*
 * Holds two string fields, hsman and hstype, filled by decode from a DES token decrypted with the
 * shared static key. Null or empty input, or input of the wrong shape, yields an object with both
 * fields empty.
 */
package me.pplay.android.playmeid;

public class PlayMeId {
	public static String key="s5^c6a4x";
	private String hsman ="";
	private String hstype="";
	public static PlayMeId decode(String values){
		PlayMeId pmId=new PlayMeId();
		if(values!=null && !values.equals("")){
			try {
				values=DES.decryptDES(values, key);
			} catch (Exception e) {
				System.out.println(values);
				e.printStackTrace();
			}
			// If decryption throws, values still holds the ciphertext and is parsed anyway.
			// Exactly three parts are required, e.g. "&M&T" becomes "0&M&T", which gives
			// ["0","M","T"].
			String[] vs=("0"+values).split("\\&");
			if(vs.length==3){
				pmId.setHsman(vs[1]);
				pmId.setHstype(vs[2]);
			}
		}
		return pmId;
	}
	public String getHsman() {
		return hsman;
	}
	public String getHstype() {
		return hstype;
	}
	public void setHsman(String hsman) {
		this.hsman = hsman;
	}
	public void setHstype(String hstype) {
		this.hstype = hstype;
	}
	
}
