/*
 * Holds four weekly counts as strings, filled by ScoreXmlReader from the matching children of a
 * score element; any count the XML lacks stays null.
 */
package com.teldelio.meishidr.toprank;

public class Score {
	String TABLE_NAME="scoreBean";
	/**
	 * Values stay as received text, so callers must parse them before doing arithmetic; a child
	 * whose text could not be read is set to an empty string.
	 */
	String checkinWeekCount;
	String favoriteWeekCount;
	String recommendedWeekCount;
	String scoreWeekCount;
	public Score() {
	}
	public String getCheckinWeekCount() {
		return checkinWeekCount;
	}
	public void setCheckinWeekCount(String checkinWeekCount) {
		this.checkinWeekCount = checkinWeekCount;
	}
	public String getFavoriteWeekCount() {
		return favoriteWeekCount;
	}
	public void setFavoriteWeekCount(String favoriteWeekCount) {
		this.favoriteWeekCount = favoriteWeekCount;
	}
	public String getRecommendedWeekCount() {
		return recommendedWeekCount;
	}
	public void setRecommendedWeekCount(String recommendedWeekCount) {
		this.recommendedWeekCount = recommendedWeekCount;
	}
	public String getScoreWeekCount() {
		return scoreWeekCount;
	}
	public void setScoreWeekCount(String scoreWeekCount) {
		this.scoreWeekCount = scoreWeekCount;
	}

}
