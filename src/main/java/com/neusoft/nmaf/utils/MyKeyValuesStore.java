/*
 * Keeps string-keyed values in an in-memory map that is loaded from a per-name text file and
 * written back as JSON, optionally DES-encrypted with the application's key. setName loads the
 * file into the map. The getters read that map and fall back to a default. The inner Editor
 * changes the same map, and only its commit writes it back to disk. The useUserDataDir flag picks
 * whether the file lives in the current user's data directory or the base data directory.
 */
package com.neusoft.nmaf.utils;

import com.neusoft.nmaf.im.constant.FilePathConstant;
import com.neusoft.nmaf.security.DesEncrypt;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MyKeyValuesStore {
    private boolean useUserDataDir = false;
    private boolean encrypt = true;

    String name = "default";
    Map<String,Object> map = new HashMap<String,Object>();


    public MyKeyValuesStore(String name, boolean useUserDataDir, boolean encrypt) {
        this.useUserDataDir = useUserDataDir;
        this.encrypt = encrypt;
        // Both flags are assigned before setName, because setName reads them to choose the
        // directory and to decide whether to decrypt.
        setName(name);
    }

    public MyKeyValuesStore(String name) {
        this(name, false);
    }

    public MyKeyValuesStore(String name, boolean useUserDataDir) {
        this(name, useUserDataDir, true);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        // The old map is dropped first, so a missing file or empty content leaves an empty store
        // instead of the previous name's entries.
        map = new HashMap<String, Object>();
        File f = getFile(name);
        if(f.exists()) {
            String txt = MyFileUtils.readTxtFile(f);
            if(encrypt){
                txt =  DesEncrypt.decodeStr(SnapUtils.getEncryptSecurityKey(SnapApplication.getApplication()), txt);
            }
            if(NMafStringUtils.isNotEmpty(txt)){
                // The JSON becomes a plain Map, so values keep whatever types the JSON library
                // produced.
                map = MyJsonUtils.fromJson(txt, Map.class);
            }
            if(map == null) {
                map = new HashMap<String, Object>();
            }
        }
    }

    public File getFile(String name){
        File baseDir = null;
        if(useUserDataDir){
            baseDir = FilePathConstant.getCurrentUserDataDir();
        }else{
            baseDir = FilePathConstant.getBaseDataDir();
        }
        // For example, name "settings" maps to "keyvalue_settings.txt" inside the chosen
        // directory.
        File file = new File(baseDir, "keyvalue_"+name+".txt");
        return file;
    }


    public String getString(String key, String defValue){
        // The stored value is cast, so the key must hold a String (or a Boolean in getBoolean); a
        // missing key yields defValue.
        String value = (String)map.get(key);
        if(value == null) {value = defValue;}
        return value;
    }

    public boolean getBoolean(String key, boolean defValue){
        Boolean value = (Boolean)map.get(key);
        if(value == null) {value = defValue;}
        return value;
    }



    private Editor editor = null;
    /**
     * Lazily creates one Editor per store. It writes into the same map the getters read, so puts
     * are visible at once, even before commit.
     */
    public Editor edit(){
        if(editor == null){
            editor = new Editor();
        }
        return editor;
    }


    public class Editor{

        public Editor putString(String key, String value){
            map.put(key, value);
            // Key and value are printed to standard output only when the store is unencrypted.
            if(!encrypt) {
                System.out.println("sharedPref.putString:"+key+"="+value);
            }
            return this;
        }

        public Editor putBoolean(String key, boolean value){
            map.put(key, value);
            if(!encrypt) {
                System.out.println("sharedPref.putString:"+key+"="+value);
            }
            return this;
        }

        /**
         * Serialises the whole map, not just the changes, and overwrites the file; without commit,
         * puts and removes stay in memory only.
         */
        public Editor commit(){
            File f = getFile(name);
            String jsonStr = MyJsonUtils.toJsonStr(map);
            if(encrypt) {
                jsonStr = DesEncrypt.encodeStr(SnapUtils.getEncryptSecurityKey(SnapApplication.getApplication()), jsonStr);
            }
            MyFileUtils.saveTxtFile(f, jsonStr);
            return this;
        }

        public Editor remove(String key){
            map.remove(key);
            return this;
        }
    }
}
