/* Part of the server stand-in (see StubServer): the Articles endpoints. */
public class Articles {
	public static void register() {
	}
}
