package dorsalia.kim.rotationcontrol;

/**
 * Count of granted evaluations, kept in RotationPrefs through the application context.
 */
public class EvaluationCounter {

	public static int getCount() {
		return RotationPrefs.getInt(RotationControlApp.getAppContext(), "prefEvaluationCount", 0);
	}

	public static void addCount(int count) {
		RotationPrefs.putInt(RotationControlApp.getAppContext(), "prefEvaluationCount", getCount() + count);
	}
}
