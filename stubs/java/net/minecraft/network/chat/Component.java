// Stand-in for Minecraft's Component, written from the mod's calls (not the host's code).
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** A chat text. Only plain literal text exists here. */
public interface Component {
    /** The plain text. */
    String getString();

    /** literal: a plain-text component. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** JSON form of components: {"text":"..."}. */
    final class Serializer {
        private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

        private Serializer() {
        }

        /** toJson. */
        public static String m_130703_(Component component) {
            JsonObject json = new JsonObject();
            json.addProperty("text", component.getString());
            return GSON.toJson(json);
        }

        /** Reads {"text":"..."} (or a bare JSON string) back into a literal component. */
        public static MutableComponent fromJson(String json) {
            JsonElement element = JsonParser.parseString(json);
            if (element.isJsonPrimitive()) {
                return new MutableComponent(element.getAsString());
            }
            JsonElement text = element.getAsJsonObject().get("text");
            return new MutableComponent(text == null ? "" : text.getAsString());
        }
    }
}
