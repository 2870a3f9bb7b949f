/*
 * Lazily created shared provider whose init forwards the config path and debug flag to the
 * SeedSession singleton.
 */
package pki.crypto;

import com.normerio.hsjpki.process.SeedSession;

public class PkiProvider {

    protected static PkiProvider instance = null;
    protected PkiProvider(){

    }

    public static PkiProvider getInstance(){
        if(instance == null){
            instance = new PkiProvider();
        }

        return instance;
    }

    /**
     * Any failure is rethrown as a plain Exception whose message is the original's toString,
     * without keeping the original as its cause.
     */
    public void init(String configPath, boolean isDebug) throws Exception{
        try{
            SeedSession.getInstance().initialize(configPath, isDebug);
        }catch (Exception ex){
            throw new Exception(ex.toString());
        }
    }
}
