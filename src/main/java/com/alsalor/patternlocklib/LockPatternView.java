package com.alsalor.patternlocklib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A 3x3 grid of dots that the user joins by touch to draw a pattern. A dot joins the pattern
 * when the finger comes within its hit radius; each dot joins at most once.
 */
public class LockPatternView extends View {

	/**
	 * One dot of the grid.
	 */
	public static final class Cell {

		private static final Cell[][] sCells = new Cell[3][3];
		static {
			for (int row = 0; row < 3; row++) {
				for (int column = 0; column < 3; column++) {
					sCells[row][column] = new Cell(row, column);
				}
			}
		}

		public final int row;
		public final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		/**
		 * @return the shared cell at row and column (0 to 2 each).
		 */
		public static Cell of(int row, int column) {
			return sCells[row][column];
		}

		/**
		 * @return 0 to 8, row by row from the top left.
		 */
		public int getId() {
			return row * 3 + column;
		}
	}

	/**
	 * Told when the finger is lifted after drawing at least one cell.
	 */
	public interface OnPatternListener {
		void onPatternDetected(List<Cell> pattern);
	}

	/** Hit radius, as a part of the smaller side of a cell. */
	private static final float HIT_FACTOR = 0.35f;

	private final ArrayList<Cell> mPattern = new ArrayList<Cell>();
	private final boolean[][] mDrawn = new boolean[3][3];
	private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPatternListener mListener;
	private boolean mInStealthMode;
	private boolean mInProgress;
	private float mX;
	private float mY;

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDotPaint.setColor(0x99FFFFFF);
		mPathPaint.setColor(0xFF33B5E5);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * @return the cell ids of the pattern, e.g. "0125" (see {@link Cell#getId()}).
	 */
	public static String patternToString(List<Cell> pattern) {
		StringBuilder sb = new StringBuilder();
		for (Cell cell : pattern) {
			sb.append(cell.getId());
		}
		return sb.toString();
	}

	public void setOnPatternListener(OnPatternListener listener) {
		mListener = listener;
	}

	/**
	 * In stealth mode the drawn cells and lines are not shown.
	 */
	public void setInStealthMode(boolean inStealthMode) {
		mInStealthMode = inStealthMode;
		invalidate();
	}

	public void clearPattern() {
		mPattern.clear();
		for (boolean[] row : mDrawn) {
			Arrays.fill(row, false);
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			clearPattern();
			mInProgress = true;
			detectCell(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (mInProgress) {
				// points between two events, so that a fast finger does not skip a cell
				for (int i = 0; i < event.getHistorySize(); i++) {
					detectCell(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				detectCell(event.getX(), event.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mInProgress) {
				mInProgress = false;
				detectCell(event.getX(), event.getY());
				if (!mPattern.isEmpty() && mListener != null) {
					mListener.onPatternDetected(new ArrayList<Cell>(mPattern));
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mInProgress = false;
			clearPattern();
			break;
		}
		mX = event.getX();
		mY = event.getY();
		invalidate();
		return true;
	}

	private void detectCell(float x, float y) {
		float cellWidth = getWidth() / 3f;
		float cellHeight = getHeight() / 3f;
		if (cellWidth <= 0 || cellHeight <= 0 || x < 0 || y < 0) {
			return;
		}
		int column = (int) (x / cellWidth);
		int row = (int) (y / cellHeight);
		if (row > 2 || column > 2 || mDrawn[row][column]) {
			return;
		}
		float dx = x - (column + 0.5f) * cellWidth;
		float dy = y - (row + 0.5f) * cellHeight;
		float radius = Math.min(cellWidth, cellHeight) * HIT_FACTOR;
		if (dx * dx + dy * dy <= radius * radius) {
			mDrawn[row][column] = true;
			mPattern.add(Cell.of(row, column));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellWidth = getWidth() / 3f;
		float cellHeight = getHeight() / 3f;
		float dot = Math.min(cellWidth, cellHeight) * 0.08f;
		if (!mInStealthMode && !mPattern.isEmpty()) {
			mPathPaint.setStrokeWidth(dot);
			float lastX = 0, lastY = 0;
			for (int i = 0; i < mPattern.size(); i++) {
				Cell cell = mPattern.get(i);
				float x = (cell.column + 0.5f) * cellWidth;
				float y = (cell.row + 0.5f) * cellHeight;
				if (i > 0) {
					canvas.drawLine(lastX, lastY, x, y, mPathPaint);
				}
				canvas.drawCircle(x, y, dot * 2, mPathPaint);
				lastX = x;
				lastY = y;
			}
			if (mInProgress) {
				canvas.drawLine(lastX, lastY, mX, mY, mPathPaint);
			}
		}
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				canvas.drawCircle((column + 0.5f) * cellWidth, (row + 0.5f) * cellHeight,
						dot, mDotPaint);
			}
		}
	}
}
