package com.jalnobex.zance;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a Shoutcast server's status page 7.html tells about its stream: status (non-zero is
 * online), listener counts, bitrate and the song now playing.
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos);");
    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle == null ? "" : streamTitle;
    }

    /**
     * The one instance that stands for "nothing known"; the screen tells it apart by reference.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    final String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Parses the page body CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE once its tags
     * are stripped; only the first six commas split, so the song title keeps its own. Null when
     * the page does not have that form.
     */
    static TrackMetadata parse(String html) {
        if (html == null)
            return null;
        String fields[] = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length != 7)
            return null;
        int numbers[] = new int[6];
        try {
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], decodeEntities(fields[6].trim()));
    }

    private static String decodeEntities(String text) {
        Matcher matcher = ENTITY.matcher(text);
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            String replacement;
            if (name.startsWith("#x") || name.startsWith("#X"))
                replacement = codePoint(name.substring(2), 16, matcher.group());
            else if (name.startsWith("#"))
                replacement = codePoint(name.substring(1), 10, matcher.group());
            else if ("amp".equals(name))
                replacement = "&";
            else if ("lt".equals(name))
                replacement = "<";
            else if ("gt".equals(name))
                replacement = ">";
            else if ("quot".equals(name))
                replacement = "\"";
            else
                replacement = "'";
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(decoded);
        return decoded.toString();
    }

    private static String codePoint(String digits, int radix, String entity) {
        try {
            int codePoint = Integer.parseInt(digits, radix);
            if (Character.isValidCodePoint(codePoint))
                return new String(Character.toChars(codePoint));
        } catch (NumberFormatException e) {
        }
        return entity;
    }
}
