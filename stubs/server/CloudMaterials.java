/* Part of the server stand-in (see StubServer): the CloudMaterials endpoints. */
public class CloudMaterials {
	public static void register() {
	}
}
