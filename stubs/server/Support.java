/* Part of the server stand-in (see StubServer): test support (reset, state) and the files it serves. */
import com.google.gson.JsonElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class Support {
	public static void register() {
		StubServer.route("/stub/reset", req -> {
			State.reset();
			return Json.ok();
		});
		StubServer.route("/stub/state", req -> State.root);
		StubServer.route("/files/", Support::file);
	}

	/** An uploaded file, or for a picture name a small generated image. */
	private static JsonElement file(Req req) throws Exception {
		String name = req.path.substring("/files/".length());
		byte[] bytes = State.files.get(name);
		if (bytes != null) {
			return req.raw("application/octet-stream", bytes);
		}
		String lower = name.toLowerCase();
		String format = lower.endsWith(".png") ? "png" : lower.endsWith(".gif") ? "gif"
				: lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "jpg" : null;
		if (format == null) {
			return Json.error(404, "no such file");
		}
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xFFFFFF));
		g.fillRect(0, 0, 64, 64);
		g.setColor(new Color(Math.abs(name.hashCode()) & 0xFFFFFF));
		g.fillOval(8, 8, 48, 48);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return req.raw("image/" + (format.equals("jpg") ? "jpeg" : format), out.toByteArray());
	}
}
