/* Part of the server stand-in (see StubServer): the WechatMaterials endpoints. */
public class WechatMaterials {
	public static void register() {
	}
}
