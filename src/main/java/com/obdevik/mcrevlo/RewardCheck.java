/*
 * Lists rewards for a command sender: after a permission check, it takes a page number from the
 * command arguments, requests that page from the rewards endpoint with the configured API key, and
 * sends one chat line per reward. The page, URL, connection and response code live in static
 * fields, so each call overwrites the previous call's values and whatpage must run before the URL
 * is built.
 */
package com.obdevik.mcrevlo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.json.JSONArray;
import org.json.JSONObject;

public class RewardCheck {

    private static URL url;
    private static String rewardhost = Main.API_HOST + "/1/rewards?page=";
    private static Integer code;
    static URLConnection conn;
    static int page;

    public static void checkrewards(CommandSender sender, Command cmd, String label, String[] array) {

        if (sender.hasPermission("mcrevlo.rewards")) {

            String apiKey = Main.getNode("API-KEY");
            try{
                // This must run first because it sets the static page field that the next line
                // appends, so arguments {"rewards","3"} give a URL ending in page=3.
                whatpage(array);
                url = new URL(rewardhost + page);
                conn = url.openConnection();
                conn.setConnectTimeout(500);
                conn.addRequestProperty("x-api-key", apiKey);
                conn.addRequestProperty("User-Agent", Main.USER_AGENT);
                conn.setDoOutput(true);

                // Asking for the response code is what sends the request, and the code is handed
                // to ConnctionParser before the body is read.
                code = ((HttpURLConnection) conn).getResponseCode();
                ConnctionParser.responcecode(code);

                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Only the first line is read, so the whole JSON body must arrive on a single
                // line.
                String response = in.readLine();
                in.close();

                JSONObject jsObj = new JSONObject(response);
                JSONArray jsArray = (JSONArray) jsObj.get("rewards");
                int count = jsArray.length();


                for (int i = 0; i < count; i++) {
                    JSONObject jsonObject = jsArray.getJSONObject(i);
                    int rewardid = jsonObject.getInt("reward_id");
                    String rewardname = jsonObject.getString("title");
                    // Each reward becomes one line of the form title : id.
                    sender.sendMessage(rewardname +" : " +rewardid);

                }

            } catch (IOException e) {
                // Connection and read failures end here: the sender gets a short notice and the
                // stack trace goes to standard error.
                sender.sendMessage("Something went seriously wrong please check logs.");
                e.printStackTrace();
            }
        } else
            sender.sendMessage("No Permissions");
    }

    // Page number comes from the second argument; a single argument means page 1.
    private static void whatpage (String[] array){

        if (array.length == 1) {
            page = 1;

        } else {
            String pageString = array[1];
            // Arguments after the second are ignored.
            page = Integer.parseInt(pageString);
        }
    }
}
