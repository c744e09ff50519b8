/*
 * Declares a hook that turns a response body into a message, with a default instance in INSTANCE
 * that formats the body rather than parsing it.
 */
package kd.isc.iscb.util.misc;

import kd.isc.iscb.util.script.misc.Const;

public interface HtmlParser {

    public static final Const<HtmlParser> INSTANCE=new Const<HtmlParser>(new HtmlParser() {
        @Override
        public String parse(String text, String url, String code) {
            // For text "x", url "u" and code "500" this yields "URL:u;ErrorCode:500;Result:x".
            StringBuilder s=new StringBuilder().append("URL:").append(url)
                                                .append(";ErrorCode:").append(code)
                                                .append(";Result:").append(text);
            return s.toString();
        }
    });

    String parse(String text, String url, String code);

}
