package com.jaltavio.kds2;

public class DishMgr {
	public int timeoutMinutes = 15;
	public int timeoutMinutes2 = 15;
	public boolean enabled = true;
	public StringBuffer errorLog = new StringBuffer();

	public DishMgr(int timeout, int timeout2) {
		timeoutMinutes = timeout ;
		timeoutMinutes2 = timeout2;
		errorLog.append("KDS - DishMgr启动\n");
		// The first timeout is logged as the red threshold and the second as yellow.
		errorLog.append("timeout_red ：").append(timeout).append(" timeout_yellow：").append(timeout2);
		errorLog.toString();
	}
	
	
	public static enum KDSMode {
		PRE, COOK, ALL, BILL;
		
		/**
		 * Builds a fresh array on every call.
		 */
		public static KDSMode[] allModes() {
			return new KDSMode[] { PRE, COOK, ALL, BILL};
		}
	}
	
	
	
}
