/*
 * Lifecycle states of the background local file update run by TTLocalFileMgr.
 */
package com.zaldetia.taptapcore.frontend.localfile;

public enum TTFileMgrState {
	NotStarted,
	Skipped,
	InProgress,
	Completed,
}
