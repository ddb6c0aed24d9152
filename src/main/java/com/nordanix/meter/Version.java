/*
 * Wraps a dot-separated version string and orders versions part by part; the gt, lt, lte, gte and
 * e helpers compare against another Version or a raw string through the same compareSplits.
 */
package com.nordanix.meter;

public class Version implements Comparable<Version>{
	
	private String v;
	private String[] split;

	public Version(String s){
		v = s;
		split = split(v);
	}
	
	private String[] split(String s){
		return s.split("\\.");
	}
	
	public String[] getSplit(){
		return this.split;
	}
	
	public String toString(){
		return v;
	}
	
	/**
	 * Parts compare as strings, not numbers, so "1.10" is below "1.9" because '1' sorts before
	 * '9'; when one part list is a prefix of the other, the longer wins, so "1.2" is below
	 * "1.2.0".
	 */
	private int compareSplits(String[] split1, String[] split2){
		
		int maxlen = Math.min(split1.length, split2.length);
		for(int i = 0; i < maxlen; i++){
			
			if(split1[i].compareTo(split2[i]) != 0 ){
				return split1[i].compareTo(split2[i]);
			}
		}
		if(split1.length != split2.length){
			return (split1.length > split2.length ? 1:-1);
		}
		else{
			return 0;
		}
	
	}
	
	/**
	 * Splits the string the same way the constructor does.
	 */
	public int compareTo(String s){
		
		String[] otsplit = split(s);
		return compareSplits(this.getSplit(), otsplit);
		
	}
	
	public int compareTo(Version o){
		
		return compareSplits(this.getSplit(), o.getSplit());

	}

	public boolean gt(Version o){
		return this.compareTo(o) > 0;	
	}
	public boolean lt(Version o){
		return this.compareTo(o) < 0;	
	}
	public boolean lte(Version o){
		return this.compareTo(o) <= 0;	
	}
	public boolean gte(Version o){
		return this.compareTo(o) >= 0;	
	}
	public boolean e(Version o){
		return this.compareTo(o) == 0;	
	}
	
	public boolean gt(String s){
		return this.compareTo(s) > 0;	
	}
	public boolean lt(String s){
		return this.compareTo(s) < 0;	
	}
	public boolean lte(String s){
		return this.compareTo(s) <= 0;	
	}
	public boolean gte(String s){
		return this.compareTo(s) >= 0;	
	}
	public boolean e(String s){
		return this.compareTo(s) == 0;	
	}

}
