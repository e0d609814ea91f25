/*
 * Maps six focus directions to Android's View focus constants, with each constant returning its
 * own View.FOCUS_* int for focus-search calls such as View.focusSearch.
 */
package com.ixverix.reflectorlib.ui;

import android.view.View;

public enum FocusDirection {
	UP {
		@Override
		public int getDirection() {
			return View.FOCUS_UP;
		}
	},
	DOWN {
		@Override
		public int getDirection() {
			return View.FOCUS_DOWN;
		}
	},
	LEFT {
		@Override
		public int getDirection() {
			return View.FOCUS_LEFT;
		}
	},
	RIGHT {
		@Override
		public int getDirection() {
			return View.FOCUS_RIGHT;
		}
	},
	FORWARD {
		@Override
		public int getDirection() {
			return View.FOCUS_FORWARD;
		}
	},
	BACKWARD {
		@Override
		public int getDirection() {
			return View.FOCUS_BACKWARD;
		}
	};
	
	/**
	 * Because this is abstract, every constant must override it, so a new constant without a body
	 * fails to compile.
	 */
	public abstract int getDirection();
}
