package br.com.valratix.datatag;

/**
 * Minimal R class for Data Tag bootstrap resources.
 */
public final class R {
	private R() {
	}

	public static final class style {
		private style() {
		}

		public static int Theme_DataTag = 0x7f0a000a;
	}

	public static final class drawable {
		private drawable() {
		}

		public static int datatag_logo = 0x7f040000;
	}

	public static final class mipmap {
		private mipmap() {
		}

		public static int ic_launcher = 0x7f080000;
		public static int ic_launcher_round = 0x7f080001;
	}
}
