package com.renvalor.entity;

/**
 * Holds one set of two monthly limits, ac and ic, tied to a user id and to its own id.
 */
public class YCAnalysisLimit {
	
	private int ycAnalysisLimitId;
	private int userId;
	private int acMonthlyLimit;
	private int icMonthlyLimit;

	/**
	 * Leaves the id, user id and both limits at 0.
	 */
	public YCAnalysisLimit() {
		
	}
	
	/**
	 * Takes the limits as given; nothing here rejects negative or zero values.
	 */
	public YCAnalysisLimit(int ycAnalysisLimitId, int userId, int acMonthlyLimit, int icMonthlyLimit) {
		
		this.ycAnalysisLimitId = ycAnalysisLimitId;
		this.userId = userId;
		this.acMonthlyLimit = acMonthlyLimit;
		this.icMonthlyLimit = icMonthlyLimit;
	}
	
	public int getYcAnalysisLimitId() {
		return ycAnalysisLimitId;
	}
	
	public void setYcAnalysisLimitId(int ycAnalysisLimitId) {
		this.ycAnalysisLimitId = ycAnalysisLimitId;
	}
	
	public int getUserId() {
		return userId;
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	/**
	 * Returns the stored limit unchanged; any comparison against usage happens outside this class.
	 */
	public int getAcMonthlyLimit() {
		return acMonthlyLimit;
	}
	
	public void setAcMonthlyLimit(int acMonthlyLimit) {
		this.acMonthlyLimit = acMonthlyLimit;
	}
	
	public int getIcMonthlyLimit() {
		return icMonthlyLimit;
	}
	
	public void setIcMonthlyLimit(int icMonthlyLimit) {
		this.icMonthlyLimit = icMonthlyLimit;
	}
}
