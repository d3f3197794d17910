/* Part of the server stand-in (see StubServer): the Messages endpoints. */
public class Messages {
	public static void register() {
	}
}
