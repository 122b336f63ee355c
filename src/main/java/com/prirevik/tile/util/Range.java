package com.prirevik.tile.util;

public final class Range {
	private int mStart = 0;
	private int mEnd = 0;

	private int mCenter = 0;

	public Range() {
	}

	public Range(int start, int end) {
		mStart = start;
		mEnd = end;

		// Kept in step with start and end here and in set(). For example, start 2 and end 10 give
		// 6.
		mCenter = (mStart + mEnd) / 2;
	}

	public int getStart() {
		return mStart;
	}

	public int getEnd() {
		return mEnd;
	}

	public int getCenter() {
		return mCenter;
	}

	public void set(int start, int end) {
		mStart = start;
		mEnd = end;

		mCenter = (mStart + mEnd) / 2;
	}

	/**
	 * The center is derived, so only start and end decide equality.
	 */
	@Override
	public boolean equals(Object object) {
		if (object instanceof Range) {
			Range that = (Range) object;
			return (this.mStart == that.mStart) && (this.mEnd == that.mEnd);
		}
		return false;
	}
}
