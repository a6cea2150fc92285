/*
 * Static helpers for an Android app: MD5 hex hashing, a connectivity check, reading text assets,
 * looking up the installed version name, signing a request body, reading JSON fields as plain
 * strings, and DES decryption of Base64 text. The class extends Activity, but every member is
 * static and is called without an instance. The signing path is the main one: dataSign flattens a
 * JSON object into sorted "key|value" strings and adds fixed app fields. It hashes the selected
 * fields with md5 and the key, then rebuilds a JSON body that carries the extra "sign" entry. All
 * state comes in through parameters, apart from the default key read from MainApplication.
 */
package com.brimeria.hbc.tool;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import com.brimeria.hbc.main.MainApplication;
import com.hjq.toast.ToastUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Function extends Activity {
    public static void showToast(Context context) {

    }

    /**
     * Returns the lowercase hex of the MD5 digest of the UTF-8 bytes, which is always 32
     * characters.
     */
    public static String md5(String string) {
                byte[] hash;
                try {
                        hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
                    } catch (NoSuchAlgorithmException e) {
                        throw new RuntimeException("Huh, MD5 should be supported?", e);
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException("Huh, UTF-8 should be supported?", e);
                        }
                StringBuilder hex = new StringBuilder(hash.length * 2);
                for (byte b : hash) {
                        // Integer.toHexString drops leading zeros, so a byte such as 0x0A would
                        // give "a"; padding with "0" keeps two characters per byte.
                        if ((b & 0xFF) < 0x10) hex.append("0");
                        hex.append(Integer.toHexString(b & 0xFF));
                    }
                return hex.toString();
            }

    /**
     * Returns true as soon as any network the ConnectivityManager reports is connected; a null
     * context, manager or array gives false.
     */
    public static boolean isNetConnected(Context context){
                if(context!=null){
                        ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        if(conn!=null){
                                NetworkInfo[] net=conn.getAllNetworkInfo();
                                if(net!=null){
                                        for(NetworkInfo ni:net){
                                                if(ni.isConnected()){
                                                        return true;
                                                    }
                                            }
                                    }

                            }
                    }
                return false;
            }

    /**
     * Reads the asset named fileName plus ".txt" and returns it line by line, with "\n" after
     * every line including the last; a missing or unreadable file gives an empty string.
     */
    public static String GetTxtContent(Context context,String fileName){
                String res="";
                try{
                        InputStream in = context.getAssets().open(fileName+".txt");
                        if (in != null){
                                InputStreamReader tmp=new InputStreamReader(in);
                                BufferedReader reader=new BufferedReader(tmp);
                                String str;
                                while ((str = reader.readLine()) != null) {
                                        res += str+"\n";
                                    }
                                in.close();
                            }
                    }
                catch(FileNotFoundException e){
                        Log.d("ff123123","The File doesn't not exist.");
                    }
                catch(IOException e){
                        Log.d("ff123123",e.getMessage());
                    }
                return res;
            }

    public static String getVersionName(Context context) {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = null;
                try {
                        packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                return packageInfo.versionName;
            }

    /**
     * Overload that signs with MainApplication.signKey.
     */
    public static String dataSign(String data, String signfiled,Context context)
            throws Exception{
                return dataSign(data, signfiled, MainApplication.signKey, context);
            }

    /**
     * Builds a JSON body from data plus the apptype, version and DeviceInfo fields and a "sign"
     * entry. The sign is computed only over the keys named in the comma-separated signfiled. An
     * empty data string still yields a body with the app fields and the sign.
     */
    public static String dataSign( String data, String signfiled,String signKey,Context context )
            throws Exception

    {
        List<String> slist = new ArrayList();
                String[] sarray = signfiled.split(",");
                for(String tmp:sarray){
                        slist.add(tmp);
                    }
                List<String> strList=new ArrayList();
                // Every top-level field becomes "key|value", where the value is the JSON text as
                // given by getString.
                if(!data.equals("")) {
                        JSONObject datajson=new JSONObject(data);
                        Iterator<String> it = datajson.keys();
                        while(it.hasNext())
                                {
                                        String tmpKey = it.next();

                                                String _value=datajson.getString(tmpKey);
                                                // An array whose text contains braces and lacks the
                                                // fixed marker string is taken as an array of
                                                // objects. Each object is rewritten with sorted keys
                                                // and quoted values, so [{"b":2,"a":1}] becomes
                                                // [{"a":"1","b":"2"}].
                                                if(datajson.opt(tmpKey) instanceof JSONArray && _value.indexOf("{")>-1 && _value.indexOf("}")>-1 && _value.indexOf("[引号]") < 0){
                                                        // Array of objects: rebuild it with each object's keys sorted
                                                        JSONArray _childdata=new JSONArray(_value);
                                                        List<List<String>> dataList = new ArrayList();
                                                        for(int i=0;i<_childdata.length();i++) {
                                                                JSONObject tmpjson = _childdata.getJSONObject(i);
                                                                List<String> tmpList = new ArrayList();
                                                                Iterator<String> tmpit = tmpjson.keys();
                                                                while (tmpit.hasNext()) {
                                                                        String tmpKey1 = tmpit.next();
                                                                        tmpList.add(tmpKey1 + "|" + tmpjson.getString(tmpKey1));
                                                                    }
                                                                Collections.sort(tmpList);
                                                                dataList.add(tmpList);
                                                            }
                                                        _value = "[";
                                                        for(List<String> list:dataList){
                                                                _value += "{";
                                                                for(String str:list){
                                                                        // The limit -1 keeps an empty value as a second
                                                                        // array element, so tmparr[1] exists for "key|".
                                                                        String[] tmparr = str.split("\\|", -1);
                                                                        _value += "\"" + tmparr[0] + "\":\"" + tmparr[1] + "\",";
                                                                    }
                                                                _value = _value.substring(0,_value.length()-1) + "},";
                                                            }
                                                        _value = _value.substring(0,_value.length()-1) + "]";
                                                    }
                                                strList.add(tmpKey + "|" +_value);

                                    }
                    }
                strList.add("apptype|android");
                strList.add("version|"+getVersionName(context));
                strList.add("DeviceInfo|"+ DeviceInfo(context));
                // Sorting the "key|value" strings orders the fields by key, which fixes the order
                // of both the signature string and the body.
                Collections.sort(strList);
                /*计算签名*/
                String signstr = "";
                for (String arr:strList) {
                        // Without a limit, split drops a trailing empty string, so "key|" gives
                        // one element; the else branch then writes "key=".
                        String[] tmparr = arr.split("\\|");
                        if (slist.contains(tmparr[0])) {
                                if (tmparr.length > 1) {
                                        // Quotes are removed from the value so nested objects are
                                        // signed without them. For data {"b":"2","a":"1"} and
                                        // signfiled "a,b", this builds "a=1&b=2&".
                                        signstr += tmparr[0] + "=" + tmparr[1].replace("\"","") + "&";
                                    }
                                else {
                                        signstr += tmparr[0] + "=" + "&";
                                    }
                            }

                    }
                if(!signstr.equals("")) {
                        // Lowercases the whole string and cuts the final "&"; with no matching
                        // fields signstr stays empty and only the key is hashed.
                        signstr = signstr.toLowerCase().substring(0,signstr.length()-1);

                    }
                signstr = signKey + signstr;
                // The sign is md5(md5(signKey + fields) + signKey), a 32-character lowercase hex
                // string.
                signstr = md5(md5(signstr) + signKey);
                strList.add("sign|"+ signstr);
                String _body = "{";
                for (String val:strList) {
                        String[] tmpArr = val.split("\\|");
                        if (tmpArr.length > 1) {
                                // Values that hold braces and lack the marker string are written
                                // raw, so nested arrays stay JSON arrays. All other values are
                                // written as quoted strings.
                                if(tmpArr[1].indexOf("{")>-1 && tmpArr[1].indexOf("}") > -1 && tmpArr[1].indexOf("[引号]") < 0){
                                        _body += "\"" + tmpArr[0] + "\":" + tmpArr[1]+",";
                                    }
                                else _body += "\"" + tmpArr[0] + "\":\"" + tmpArr[1]+"\",";
                            }
                        else _body += "\"" + tmpArr[0] + "\":\"\",";

                    }
                // _body always starts with "{", and strList always has at least four entries, so
                // this removes the comma after the last entry.
                if(!_body.equals("")){
                        _body = _body.substring(0,_body.length()-1);
                    }
                _body+="}";
                return _body;
            }


    public static void showToast(String msg, Context context){
        ToastUtils.show(msg);
    }

    /**
     * Returns the value of key as text, or an empty string when json is null, the key is absent or
     * the value reads "null" or "<null>"; booleans come back as "1" and "0".
     */
    public static String getValueFromJson(JSONObject json,String key){
            String res="";
            if(json!=null) if(json.has(key)){
                    try {
                            res = json.getString(key);
                            if(res.equals("null")||res.equals("<null>")){
                                    res="";
                                }

                            if(res.equals("true")) res="1";
                            else if(res.equals("false")) res="0";
                        }
                    catch(JSONException e){
                            e.printStackTrace();
                        }
                }
            return res;
        }


    public static boolean isInteger(String str){
            // Optional sign followed by any number of digits, so "", "+" and "-" also match; there
            // is no bound on length.
            return Pattern.compile("^[-+]?[\\d]*$").matcher(str).matches();
        }

    /**
     * Decodes the Base64 text and decrypts it with DES in ECB mode without padding, using the
     * key's UTF-8 bytes. The decoded length must be a multiple of 8 bytes or doFinal throws. Any
     * fill bytes in the plaintext stay in the returned string.
     */
    public static String desDecrypt(String base64, String key) throws Exception {

        byte[] enyrptBytes = Base64.decode(base64, Base64.DEFAULT);
        if (enyrptBytes == null || key == null) {
                return null;
            }
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        SecretKeySpec desKey = new SecretKeySpec(key.getBytes("utf-8"), "DES");
        cipher.init(Cipher.DECRYPT_MODE, desKey);
        byte[] decryptBytes = cipher.doFinal(enyrptBytes);
        return new String(decryptBytes, "utf-8");
    }

    /**
     * Returns an empty string, so dataSign always sends DeviceInfo with an empty value.
     */
    public static String DeviceInfo(Context context){
            return "";
        }
}
