package com.nono;

/**
 * Stand-in for the ad SDK's update callback: 0 new version, 1 none, 2 network failed, 3 check
 * failed.
 */
public interface IUpdateListener {
	void onUpdateReturned(int id);
}
