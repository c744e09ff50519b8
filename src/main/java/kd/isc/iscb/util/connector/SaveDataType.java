/*
 * Classifies a save outcome with three independent flags that are not complements of each other.
 * SAVE, INSERT, UPDATE, DELETE and UNKNOWN are success and committed. NOP and EVER_HANDLED are
 * committed but neither success nor failure; CANCELLED is neither and not committed. FAILED is the
 * single failure and is not committed.
 */
package kd.isc.iscb.util.connector;

public enum SaveDataType {

	SAVE {
		@Override
		public boolean isSuccessType() {
			return true;
		}

		@Override
		public boolean isFailType() {
			return false;
		}

		@Override
		public boolean isCommitted() {
			return true;
		}
	},
	INSERT {
		@Override
		public boolean isSuccessType() {
			return true;
		}

		@Override
		public boolean isFailType() {
			return false;
		}

		@Override
		public boolean isCommitted() {
			return true;
		}
	},
	UPDATE {
		@Override
		public boolean isSuccessType() {
			return true;
		}

		@Override
		public boolean isFailType() {
			return false;
		}

		@Override
		public boolean isCommitted() {
			return true;
		}
	},
	DELETE {
		@Override
		public boolean isSuccessType() {
			return true;
		}

		@Override
		public boolean isFailType() {
			return false;
		}

		@Override
		public boolean isCommitted() {
			return true;
		}
	},
	NOP {
		@Override
		public boolean isSuccessType() {
			return false;
		}

		@Override
		public boolean isFailType() {
			return false;
		}

		@Override
		public boolean isCommitted() {
			return true;
		}
	},
	FAILED {
		@Override
		public boolean isSuccessType() {
			return false;
		}

		@Override
		public boolean isFailType() {
			return true;
		}

		@Override
		public boolean isCommitted() {
			return false;
		}
	},
	UNKNOWN {
		@Override
		public boolean isSuccessType() {
			return true;
		}

		@Override
		public boolean isFailType() {
			return false;
		}

		@Override
		public boolean isCommitted() {
			return true;
		}
	},
	CANCELLED {
		@Override
		public boolean isSuccessType() {
			return false;
		}

		@Override
		public boolean isFailType() {
			return false;
		}

		@Override
		public boolean isCommitted() {
			return false;
		}
	},
	EVER_HANDLED {
		@Override
		public boolean isSuccessType() {
			return false;
		}

		@Override
		public boolean isFailType() {
			return false;
		}

		@Override
		public boolean isCommitted() {
			return true;
		}
	};

	/**
	 * True for SAVE, INSERT, UPDATE, DELETE and UNKNOWN.
	 */
	public abstract boolean isSuccessType();

	/**
	 * True only for FAILED, so false here does not imply success.
	 */
	public abstract boolean isFailType();

	/**
	 * False only for FAILED and CANCELLED.
	 */
	public abstract boolean isCommitted();

}
