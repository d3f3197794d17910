/* Part of the server stand-in (see StubServer): the Wallet endpoints. */
public class Wallet {
	public static void register() {
	}
}
