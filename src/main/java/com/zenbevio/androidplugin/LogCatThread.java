/*
 * Watches the device log for shader-compile messages and posts each one as a flat JSON record. run
 * clears the log, starts a logcat process filtered to one tag, and reads it line by line without
 * end. Lines matching the level pattern set qualityLevel. Lines matching the compiled-shader
 * pattern are turned into JSON and sent to url by HTTP POST. Shader lines are ignored until a
 * level line has set qualityLevel, and devicesName and url are copied into every record.
 */
package com.zenbevio.androidplugin;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LogCatThread implements Runnable {

    /**
     * These fields are read on the thread that runs this Runnable. qualityLevel stays null until
     * the first level line is seen.
     */
    public String devicesName = "";
    public String qualityLevel = null;
    public String url = "";

    @Override
    public void run() {
        Process logcatProc = null;
        try {
            // waitFor blocks until the clear finishes, so only lines logged afterwards are read.
            // The filter keeps one tag at debug level and above, and "*:S" silences every other
            // tag.
            Runtime.getRuntime().exec("logcat -c").waitFor();
            logcatProc = Runtime.getRuntime().exec(new String[]{"logcat", "Unity:D *:S"});
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If either exec failed or was interrupted, logcatProc is still null and the thread ends
        // here.
        if (logcatProc == null) {
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()));
        // The character class allows only letters, digits, "/", ":", "_", ",", space, "<" and ">",
        // so a match stops at the first other character.
        Pattern pattern = Pattern.compile("Compiled shader: [A-Za-z0-9/:_, <>]+");
        Pattern subPattern = Pattern.compile("Unity DeviceLodLevel:[0-9]+");
        String line = null;
        while (true) {
            // An exception on one line is printed, and reading goes on with the next line.
            try {
                line = reader.readLine();
                if (line != null) {
                    ShaderInfoUpload(pattern, line);
                    QualityLevel(subPattern, line);
                } else {
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For example, ("pass", "Forward") gives "pass":"Forward".
     */
    private String KeyValueFormat(String key, String value) {
        return String.format("\"%s\":\"%s\"", key, value);
    }

    /**
     * Example: "Compiled shader: A/B, pass: Fwd, stage: vertex, keywords X Y" splits on commas.
     * The first three parts each split on ":" into two pieces, giving "Compiled shader":"A/B",
     * "pass":"Fwd" and "stage":"vertex". Parts that split into any other count are dropped. For
     * the keywords part, the trimmed text loses its first 8 characters ("keywords"), giving
     * "keywords":"X Y". Any of pass, keywords or stage that is missing gets a default value.
     */
    private void ShaderInfoUpload(Pattern pattern, String input) {
        Matcher m = pattern.matcher(input);

        if (m.find() && qualityLevel != null) {
            StringBuilder sj = new StringBuilder();
            String group0 = m.group();
            String[] s = group0.split(",");
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ZZ");
            sj.append("{");
            sj.append(KeyValueFormat("time", sdf.format(date)));
            sj.append(",");
            sj.append(KeyValueFormat("spdlog", "info"));
            sj.append(",");
            sj.append(KeyValueFormat("Tag", "sgclient"));
            sj.append(",");
            sj.append(KeyValueFormat("device", devicesName));
            sj.append(",");
            sj.append(KeyValueFormat("quality", qualityLevel));
            sj.append(",");
            for (int i = 0; i < s.length; i++) {
                if (s[i].indexOf("Compiled shader:") >= 0 || s[i].indexOf("pass:") >= 0 || s[i].indexOf("stage:") >= 0) {
                    String[] keyValue = s[i].split(":");
                    if (keyValue.length == 2) {
                        sj.append(KeyValueFormat(keyValue[0].trim(), keyValue[1].trim()));
                        sj.append(",");
                    }
                } else if (s[i].indexOf("keywords") >= 0) {
                    String s1 = s[i].trim();
                    sj.append(KeyValueFormat("keywords", s1.substring(8, s1.length()).trim()));
                    sj.append(",");
                }
            }
            if (group0.indexOf("pass:") < 0) {
                sj.append(KeyValueFormat("pass", "<unnamed>"));
                sj.append(",");
            }
            if (group0.indexOf("keywords") < 0) {
                sj.append(KeyValueFormat("keywords", "<no keywords>"));
                sj.append(",");
            }
            if (group0.indexOf("stage:") < 0) {
                sj.append(KeyValueFormat("stage", "all"));
                sj.append(",");
            }
            // Every field is appended with a trailing comma, so removing the last character drops
            // the final separator before the closing brace.
            sj.deleteCharAt(sj.length() - 1);
            sj.append("}");
            Log.d("Unity", "ShaderInfoUpload: " + sj + "  " + url);
            HttpPost(url, sj.toString());
        }
    }

    /**
     * Example: "Unity DeviceLodLevel:3" splits into two parts; q is 3, so the level is "High".
     * Values from 0 to 2 give "Low", and any other value leaves qualityLevel unchanged. A digit
     * run too long for an int makes parseInt throw, and the catch in run handles it.
     */
    private void QualityLevel(Pattern pattern, String input) {
        Matcher m = pattern.matcher(input);
        if (m.find()) {
            String group0 = m.group();
            String[] s = group0.split(":");
            if (s.length == 2) {
                int q = Integer.parseInt(s[1]);
                if (q >= 3 && q <= 4) {
                    qualityLevel = "High";
                } else if (q >= 0 && q <= 2) {
                    qualityLevel = "Low";
                }
            }
        }
    }

    /**
     * The body is encoded with the platform's default charset, and the connection times out after
     * 5 seconds. The response body is read to the end, and an IOException is printed rather than
     * thrown. disconnect in the finally block runs on both success and failure.
     */
    private void HttpPost(String url, String jsonString) {
        HttpURLConnection con = null;
        StringBuilder sb = new StringBuilder();
        try {
            byte[] data = jsonString.getBytes();
            URL mURL = new URL(url);
            con = (HttpURLConnection) mURL.openConnection();
            con.setConnectTimeout(5000);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            OutputStream os = con.getOutputStream();
            os.write(data);
            InputStreamReader in = new InputStreamReader(con.getInputStream());
            BufferedReader reader = new BufferedReader(in);
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
