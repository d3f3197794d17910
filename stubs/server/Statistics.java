/* Part of the server stand-in (see StubServer): the Statistics endpoints. */
public class Statistics {
	public static void register() {
	}
}
