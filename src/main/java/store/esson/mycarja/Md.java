/*
 * Converts a small markdown subset into HTML and hands that to Html.fromHtml. Fenced blocks are
 * cut out first and emitted escaped and unformatted. The text between them is processed line by
 * line: text is escaped, bullets and headers are rewritten, then code spans, bold, italic and
 * links are replaced in that order.
 */
package store.esson.mycarja;

import android.text.Html;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Minimal markdown renderer: **bold**, *italic*, `inline code`, headers,
 * bullet lists, fenced blocks and http(s) links.
 */
final class Md {
    private Md() {}

    /**
     * An optional language tag and newline after the opening fence are skipped, and the lazy group
     * stops at the next fence; an unclosed fence does not match and stays inline text.
     */
    private static final Pattern FENCE = Pattern.compile("```[a-zA-Z0-9_-]*\\n?([\\s\\S]*?)```");
    private static final Pattern CODE = Pattern.compile("`([^`\\n]+)`");
    private static final Pattern BOLD = Pattern.compile("\\*\\*([^*\\n]+)\\*\\*");
    /**
     * The lookarounds reject asterisks next to another asterisk or a word character, so 2*3*4 and
     * the edges of bold text stay untouched.
     */
    private static final Pattern ITAL = Pattern.compile("(?<![*\\w])\\*([^*\\n]+)\\*(?![*\\w])");
    private static final Pattern LINK = Pattern.compile("\\[([^\\]\\n]+)\\]\\((https?://[^)\\s]+)\\)");

    static Spanned render(String raw) {
        String text = raw == null ? "" : raw;
        StringBuilder html = new StringBuilder();
        Matcher fence = FENCE.matcher(text);
        int last = 0;
        while (fence.find()) {
            html.append(inline(text.substring(last, fence.start())));
            // Fence content is only escaped, with newlines turned into breaks, so markdown inside
            // it shows literally.
            html.append("<tt>").append(esc(fence.group(1)).replace("\n", "<br>")).append("</tt><br>");
            last = fence.end();
        }
        html.append(inline(text.substring(last)));
        return Html.fromHtml(html.toString(), Html.FROM_HTML_MODE_COMPACT);
    }

    private static String inline(String chunk) {
        StringBuilder out = new StringBuilder();
        // The -1 limit keeps trailing empty strings, so "a\n\nb" gives three lines and a blank
        // line becomes a second break.
        String[] lines = chunk.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();
            // Any line whose trimmed text starts with #, including "#tag", is treated as a header
            // and shown bold without its hashes.
            boolean header = trimmed.startsWith("#");
            if (header) trimmed = trimmed.replaceFirst("^#+\\s*", "");
            if (trimmed.startsWith("- ") || trimmed.startsWith("* ")) {
                trimmed = "\u2022 " + trimmed.substring(2);
            }
            // Only headers and unindented bullets use the trimmed form.
            String processed = (header || line.startsWith("- ") || line.startsWith("* ")) ? trimmed : line;
            processed = esc(processed);
            // A code span's asterisks and brackets become entities, so the patterns below leave its
            // text literal.
            Matcher code = CODE.matcher(processed);
            StringBuffer spans = new StringBuffer();
            while (code.find()) code.appendReplacement(spans, Matcher.quoteReplacement(
                    "<tt>" + code.group(1).replace("*", "&#42;").replace("[", "&#91;") + "</tt>"));
            processed = code.appendTail(spans).toString();
            // Bold runs before italic so that a ** pair is not taken as two single-asterisk
            // markers.
            processed = BOLD.matcher(processed).replaceAll("<b>$1</b>");
            processed = ITAL.matcher(processed).replaceAll("<i>$1</i>");
            // Because esc ran first, a quote in a URL arrives as &quot; and cannot end the href
            // attribute early.
            processed = LINK.matcher(processed).replaceAll("<a href=\"$2\">$1</a>");
            if (header) processed = "<b>" + processed + "</b>";
            out.append(processed);
            if (i < lines.length - 1) out.append("<br>");
        }
        return out.toString();
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
