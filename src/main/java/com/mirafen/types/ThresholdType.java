/*
 * Threshold kinds with integer codes 0 through 8, matching declaration order.
 */
package com.mirafen.types;

public enum ThresholdType {
	None(0),Number(1),LowestValue(2),HighestValue(3),Percent(4),Percentile(5),Formula(6),AutoMin(7),AutoMax(8);

	public int code;
	
	ThresholdType(int code){
		this.code = code;
		
	}
	
	/**
	 * Scans values() in a loop; an unmatched code returns None, the same result as code 0.
	 */
	public static ThresholdType fromCode(int code){
		 ThresholdType []constants = values();
		 
		 for(int i = 0; i < constants.length; i++){
			 if (constants[i].code == code) return constants[i];
		 }
		 return None;
	}
}
