package com.prirevik.tile;

import com.prirevik.tile.producer.TileJob;

/**
 * Common interface for tile job executors.
 */
public interface ITileJobExecutor {
	/**
	 * Executes the job given as parameter.
	 * @param job the job to be executed
	 */
	public void execute(TileJob job);
}
