package com.bradeto.mapapi.data;

/**
 * Told by MapData when the shown community, drawing or level changes, and when loading fails.
 */
public interface CommunityChangedListener
{
	/** flags: bit 0x1 when the drawing changed, 0x10 when the level changed. */
	void onCommunityChanged(Community community, Drawing drawing, DrawingLevel level, int flags);

	/**
	 * @param errorCode a BradetoErrors code
	 * @param cid the community asked for
	 * @param levelId the level asked for, 0 for the community itself
	 * @param drawingId the level's drawing, 0 when unknown
	 * @param mapVersion the map version asked for, -1 for the current one
	 */
	void onCommunityError(int errorCode, int cid, int levelId, int drawingId, int mapVersion);
}
