package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders (obfuscated in the app's calls): a screen view
 * (a) and an event with category, action and label (b).
 */
public class ou {
	public static class a {
		public Map<String, String> a() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("type", "screenview");
			return hit;
		}
	}

	public static class b {
		private final Map<String, String> hit = new HashMap<String, String>();

		public b() {
			hit.put("type", "event");
		}

		public b a(String category) {
			hit.put("category", category);
			return this;
		}

		public b b(String action) {
			hit.put("action", action);
			return this;
		}

		public b c(String label) {
			hit.put("label", label);
			return this;
		}

		public Map<String, String> a() {
			return new HashMap<String, String>(hit);
		}
	}
}
