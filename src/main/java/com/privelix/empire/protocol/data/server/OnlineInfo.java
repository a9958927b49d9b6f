/*
 * Online counts a line reports: current players, peak, daily peak and a cross status value.
 * OnlineInfoHandler copies all four onto the LineInfo of the sending line.
 */
package com.privelix.empire.protocol.data.server;

/**
 * 线路上报的在线人数
 */
public class OnlineInfo {

	private int currOnline;
	private int maxOnline;
	private int dayMaxOnline;
	private int crossStuts;

	public int getCurrOnline() {
		return currOnline;
	}

	public void setCurrOnline(int currOnline) {
		this.currOnline = currOnline;
	}

	public int getMaxOnline() {
		return maxOnline;
	}

	public void setMaxOnline(int maxOnline) {
		this.maxOnline = maxOnline;
	}

	public int getDayMaxOnline() {
		return dayMaxOnline;
	}

	public void setDayMaxOnline(int dayMaxOnline) {
		this.dayMaxOnline = dayMaxOnline;
	}

	public int getCrossStuts() {
		return crossStuts;
	}

	public void setCrossStuts(int crossStuts) {
		this.crossStuts = crossStuts;
	}
}
