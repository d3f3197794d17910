/* Part of the server stand-in (see StubServer): the Mass endpoints. */
public class Mass {
	public static void register() {
	}
}
