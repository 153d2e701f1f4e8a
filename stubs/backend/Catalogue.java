// Part of the stand-in for the app's backend (not available): the wallpaper catalogue, about 25
// items with plain placeholder images and a small plain wallpaper each (one coloured square), a few
// with a video. The published versions (of the app, "app", and of any wallpaper, by its id) are read
// from versions.properties in the data folder when it is there, as an admin would raise them;
// otherwise the app is at 3043 and each wallpaper at 1.
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

class Catalogue {

    private static final String[] NAMES = {"Aurora", "Ember", "Tide", "Meadow", "Nebula", "Dune",
            "Glacier", "Orchard", "Lagoon", "Canyon", "Comet", "Harbor", "Prism", "Sequoia", "Monsoon",
            "Ash", "Coral", "Tundra", "Zenith", "Willow", "Quartz", "Fjord", "Savanna", "Ion", "Lantern"};
    private static final String[][] TAGS = {{"nature", "night"}, {"fire", "warm"}, {"sea", "calm"},
            {"nature", "spring"}, {"space", "night"}};
    static final String[] IMAGE_KINDS = {"icon", "square", "wide", "preview1", "preview2"};

    class Item {
        final String id;
        final String name;
        final int price;
        final int downloads;
        final String[] tags;
        final String dateCreated;
        final Color color;
        final List<String> permissions = new ArrayList<>();
        final List<String> connections = new ArrayList<>();
        final String video;

        Item(int index) {
            id = String.format(Locale.US, "5f0c%020x", index + 1);
            name = NAMES[index];
            price = index == 0 ? 0 : 10 + (index % 5) * 20;
            downloads = (index * 7919) % 5000;
            tags = TAGS[index % TAGS.length];
            dateCreated = String.format(Locale.US, "2020-%02d-%02d", 1 + index % 12, 1 + index);
            color = Color.getHSBColor(index / (float) NAMES.length, 0.6f, 0.9f);
            if (index == 1) connections.add("email");
            if (index == 2) permissions.add("android.permission.ACCESS_FINE_LOCATION");
            video = index % 5 == 2 ? "https://youtu.be/" + id : null;
        }

        int version() throws IOException {
            return Catalogue.this.version(id, 1);
        }

        boolean matches(String text) {
            String t = text.toLowerCase(Locale.US);
            return name.toLowerCase(Locale.US).contains(t) || Arrays.asList(tags).contains(t);
        }

        String sourcePath() throws IOException {
            return "prirevo/" + id + "/src/" + id + "_v" + version() + ".zip";
        }

        Map<String, Object> toJson() throws IOException {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", id);
            json.put("name", name);
            json.put("version", version());
            json.put("minEngineVersion", 1);
            json.put("rating", String.format(Locale.US, "%.1f", 3 + (downloads % 20) / 10f));
            json.put("downloads", downloads);
            json.put("price", price);
            json.put("tags", tags);
            Map<String, String> description = new LinkedHashMap<>();
            description.put("short", "A " + tags[0] + " wallpaper");
            description.put("long", "<b>" + name + "</b>: one " + tags[0] + " square.");
            json.put("description", description);
            Map<String, Object> images = new LinkedHashMap<>();
            // The app drops the first two characters of each image path.
            images.put("icon", "./" + id + "/icon.png");
            images.put("promoSquare", "./" + id + "/square.png");
            images.put("promoWide", "./" + id + "/wide.png");
            images.put("previews", new String[]{"./" + id + "/preview1.png", "./" + id + "/preview2.png"});
            json.put("images", images);
            Map<String, String> dates = new LinkedHashMap<>();
            dates.put("dateCreated", dateCreated);
            dates.put("dateModified", dateCreated);
            json.put("dates", dates);
            json.put("permissions", permissions);
            json.put("connections", connections);
            if (video != null) json.put("video", video);
            return json;
        }
    }

    final List<Item> items = new ArrayList<>();
    private final File dataDir;

    Catalogue(File dataDir) throws IOException {
        this.dataDir = dataDir;
        for (int i = 0; i < NAMES.length; i++) {
            Item item = new Item(i);
            items.add(item);
        }
    }

    /** The published version under this key in versions.properties, or the default. */
    int version(String key, int defaultVersion) throws IOException {
        File file = new File(dataDir, "versions.properties");
        Properties versions = new Properties();
        if (file.exists()) {
            try (FileReader in = new FileReader(file, StandardCharsets.UTF_8)) {
                versions.load(in);
            }
        }
        return Integer.parseInt(versions.getProperty(key, String.valueOf(defaultVersion)).trim());
    }

    Item find(String id) {
        for (Item item : items) {
            if (item.id.equals(id)) return item;
        }
        return null;
    }

    File sourceDir(Item item) {
        return new File(dataDir, item.id);
    }

    /** Writes the plain wallpaper of an item at its current version: a manifest and a layout with one square in its colour. */
    File writeSources(Item item) throws IOException {
        File dir = sourceDir(item);
        dir.mkdirs();
        String manifest = "<Manifest version=\"" + item.version() + "\" minEngineVersion=\"1\">\n"
                + "  <PrireVo><Value>layout.xml</Value></PrireVo>\n</Manifest>\n";
        String layout = String.format(Locale.US, "<PrireVo width=\"1000\" height=\"1000\">\n  <QuadBatch>\n"
                + "    <Geometry id=\"box\" scale=\"0.5\">\n"
                + "      <Color red=\"%.3f\" green=\"%.3f\" blue=\"%.3f\" alpha=\"1\"/>\n"
                + "    </Geometry>\n  </QuadBatch>\n</PrireVo>\n",
                item.color.getRed() / 255f, item.color.getGreen() / 255f, item.color.getBlue() / 255f);
        Files.write(new File(dir, "manifest.xml").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "layout.xml").toPath(), layout.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** A plain placeholder image in the item's colour, sized for its kind. */
    static byte[] image(Color color, String kind) throws IOException {
        int width = kind.equals("wide") ? 400 : kind.startsWith("preview") ? 270 : 256;
        int height = kind.equals("wide") ? 250 : kind.startsWith("preview") ? 480 : 256;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
