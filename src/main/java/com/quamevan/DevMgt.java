/*
 * Keeps the app's device list in memory, mirrored to DeviceDB rows through LitePal, and routes
 * native P2P session callbacks to the device whose session number matches. Status changes arrive
 * through cb_session_status or through DevBean's delegate callback, and both reach every
 * registered DevMgtDelegate. It also caches picture and video rows for one device at a time, in
 * two lists that callers receive by reference.
 */
package com.quamevan;

import com.db.DeviceDB;
import com.db.MediaDB;
import com.db.PictureDB;
import com.db.VideoDB;
import com.drabeto.DRABETO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.litepal.LitePal;

public class DevMgt implements DevBean.Delegate{
    private static String TAG = "DevMgt";

    private static DevMgt instance;

    /**
     * Created lazily on the first call. The constructor reads every saved DeviceDB row, so the
     * database has to be usable by then.
     */
    public static DevMgt getInstance() {
        if(instance == null)
            instance = new DevMgt();
        return instance;
    }

    public interface DevMgtDelegate{
        void devStatusCallback(String did, int status);
    }
    private List<DevMgtDelegate> arrDelegate;
    private ArrayList<PictureDB> mArrPic = new ArrayList<PictureDB>();;
    private ArrayList<VideoDB> mArrVid = new ArrayList<VideoDB>();;
    /**
     * The constructor loads as many devices as are saved, while addDev leaves exactly one.
     */
    private ArrayList<DevBean> mArrDev;

    private DevMgt() {
        arrDelegate = new ArrayList<>();

        mArrDev  = new ArrayList<DevBean>();;

        List<DeviceDB> devLists = LitePal.findAll(DeviceDB.class);
        for (DeviceDB devDB : devLists) {
            // Loaded devices get this object as their delegate but are not connected here;
            // connectAll, or addDev with isConnect, opens their sessions.
            DevBean devBean = new DevBean();
            devBean.setDid(devDB.getDid());
            devBean.setSvr(devDB.getSvr());
            devBean.setName(devDB.getName());
            devBean.setDelegate(this);
            mArrDev.add(devBean);
        }
    }

    @Override
    public void devStatusCallback(String did, int status) {
        // Delegates are called in the order they were added, on whichever thread delivered the
        // status.
        for (DevMgtDelegate delegate:arrDelegate) {
            delegate.devStatusCallback(did, status);
        }
    }

    public void addDelegate(DevMgtDelegate delegate) {
        // A delegate that is already registered is not added twice, so each listener gets one call
        // per status change.
        if(arrDelegate.contains(delegate) == false) {
            arrDelegate.add(delegate);
        }
    }

    public void delDelegate(DevMgtDelegate delegate) {
        arrDelegate.remove(delegate);
    }

    public void initP2P() {
        String authStr = "YOUR_P2P_INIT_STRING";
        int thrdnum = 128;
        int thrdmon = 8;
        int thrdlisten = 10;

        // The auth string and thread counts go straight to hl_p2p_init. The native callback is
        // registered only when it returns 0; a failure is only logged.
        int ret = DRABETO.hl_p2p_init(authStr, thrdnum, thrdmon, thrdlisten, 0);

        if (ret != 0) { //int error code
            CJLog.e(TAG, "qwe...hl_p2p_init()..ret="+ DRABETO.getDRABETOError(ret));
            return;
        }else{
            DRABETO.getInstance().hl_p2p_set_callback();
        }

    }

    public void deinitP2P() {
        DRABETO.hl_p2p_deinit();
    }

    public int getDevSize() {
        return mArrDev.size();
    }

    public void delAllDevs() {
        // Each device is closed first, so no session is left that nothing can close.
        for (DevBean dev : mArrDev) {
            dev.setDelegate(null);
            dev.disconnect();
        }
        mArrDev.clear();
        LitePal.deleteAll(DeviceDB.class);
    }

    public DevBean getDevBean(int index) {
        if(index < 0 || index >= mArrDev.size())
            return null;
        return mArrDev.get(index);
    }

    public DevBean getDevBean(String did) {
        for (DevBean bean : mArrDev) {
            if(bean.getDid().equals(did))
                return bean;

        }
        return null;
    }

    /**
     * Adding replaces every existing device. delAllDevs disconnects and forgets the others and
     * deletes all DeviceDB rows before the new row is saved, so one device remains in memory and
     * in the database. A null dev changes nothing.
     */
    public void addDev(DevBean dev, boolean isConnect) {
        if(dev == null)
            return;

        dev.setDelegate(this);
        delAllDevs();


        DeviceDB devDB = new DeviceDB();
        devDB.setDid(dev.getDid());
        devDB.setSvr(dev.getSvr());
        devDB.setName(dev.getName());
        devDB.save();

        mArrDev.add(dev);
        if(isConnect)
            dev.connect();
    }

    public void updateDev(DevBean dev) {
        if(dev == null)
            return;

        // Only the name is written back. A did with no saved row is ignored, and no new row is
        // inserted.
        List<DeviceDB> devDBList = LitePal.where("did = ?", dev.getDid()).find(DeviceDB.class);
        if(devDBList.size() > 0) {
            DeviceDB devDB = devDBList.get(0);
            devDB.setName(dev.getName());
            devDB.save();
        }
    }

    public void delDev(DevBean dev) {
        if(dev == null)
            return;
        // Disconnects before dropping the delegate and the list entry, then deletes every row with
        // this did.
        dev.disconnect();
        dev.setDelegate(null);
        mArrDev.remove(dev);

        LitePal.deleteAll(DeviceDB.class, "did=?", dev.getDid());
    }

    public boolean isDevExist(String did) {
        // Dashes are ignored on both sides, so "AB-12-C" matches a saved "AB12C".
        String plainDid = did.replace("-", "");
        for (DevBean dev:mArrDev) {
            if(dev.getDid().replace("-","").equals(plainDid))
                return true;
        }
        return false;
    }

    public void connectAll() {
        int size = mArrDev.size();
        for (int i = 0; i < size; i++) {
            DevBean dev = mArrDev.get(i);
            // Devices in status HL_ERROR_INVALID_ID are skipped by both connectAll and
            // disconnectAll.
            if(dev.getStatus() == DRABETO.HL_ERROR_INVALID_ID) {
                continue;
            }

            dev.connect();
        }
    }

    public void disconnectAll() {
        int size = mArrDev.size();
        for (int i = 0; i < size; i++) {
            DevBean dev = mArrDev.get(i);
            if(dev.getStatus() == DRABETO.HL_ERROR_INVALID_ID) {
                continue;
            }

            dev.disconnect();
        }
    }

    /**
     * Finds the first device whose session equals the native session number, stores the status on
     * it and forwards it to all delegates. An unknown session is ignored.
     */
    public void cb_session_status(int session, int status) {
        int size = mArrDev.size();
        for (int i = 0; i < size; i++) {
            DevBean dev = mArrDev.get(i);
            if(dev.getSession() == session) {
                dev.setStatus(status);
                devStatusCallback(dev.getDid(), status);
                break;
            }
        }
    }

    public void callback_session_data(int session, int channel, byte[] data, int len) {
        int size = mArrDev.size();
        for (int i = 0; i < size; i++) {
            DevBean dev = mArrDev.get(i);
            if(dev.getSession() == session) {
                // Only command-channel data is handed to parseCMD; other channels for a matching
                // session are dropped.
                if(channel == DevBean.CNL_CMD) {
                    dev.parseCMD(data, len);
                }
                break;

            }
        }
    }

    /**
     * Only empties the cached lists; database rows stay.
     */
    public void clearMedias() {
        mArrPic.clear();
        mArrVid.clear();
    }

    public List<MediaDB> getMedias(String did) {
        // The database sorts this one device's media, newest itime first.
        return LitePal.where("did = ?", did).order("itime desc").find(MediaDB.class);
    }

    public List<MediaDB> getMedias() {
        List<MediaDB> media_list = LitePal.findAll(MediaDB.class);

        Collections.sort(media_list, new Comparator<MediaDB>() {
            @Override
            public int compare(MediaDB o1, MediaDB o2) {
                // Sorts newest first.
                return Long.compare(o2.getItime(), o1.getItime());
            }
        });

        return media_list;
    }

    /**
     * With isRefresh, the cached list is reloaded for did, newest d_time first. Without it, the
     * previous list is returned unchanged, whichever device it was loaded for. The same list
     * object is returned every time, so callers see later reloads and deletions.
     */
    public ArrayList<PictureDB> getPictures(String did, boolean isRefresh)
    {
        if(isRefresh){
            mArrPic.clear();
            List<PictureDB> pic_list = LitePal.where("did = ?", did).order("d_time desc").find(PictureDB.class);
            mArrPic.addAll(pic_list);
        }
        return mArrPic;
    }

    public void picturesCancelSel() {
        // Clears the selection flag on the cached objects only; nothing is saved.
        int size = mArrPic.size();
        for (int i = 0; i < size; i++) {
            PictureDB picture = mArrPic.get(i);
            picture.setSel(false);
        }
    }

    public void delPicture(Long time)
    {
        // Deletes the first cached picture with this d_time from both the database and the list.
        // Returning right after remove keeps the loop from running past the shortened list.
        int size = mArrPic.size();
        for (int i = 0; i < size; i++) {
            PictureDB picDb = mArrPic.get(i);
            if (picDb.getD_time () == time) {
                picDb.delete();
                mArrPic.remove(i);
                return;
            }
        }

    }

    /**
     * Follows the same caching rules as getPictures, on the video list.
     */
    public ArrayList<VideoDB> getVideos(String did, boolean isRefresh) {
        if (isRefresh) {
            mArrVid.clear();
            List<VideoDB> vid_list = LitePal.where("did = ?", did).order("d_time desc").find(VideoDB.class);
            mArrVid.addAll(vid_list);
        }
        return mArrVid;
    }

    public void videosCancelSel() {
        int size = mArrVid.size();
        for (int i = 0; i < size; i++) {
            VideoDB video = mArrVid.get(i);
            video.setSel(false);
        }
    }

    public void delVideo(Long time){
        // Works like delPicture: the first match is deleted and the loop ends at once.
        int size = mArrVid.size();
        for (int i = 0; i < size; i++) {
            VideoDB vidDb = mArrVid.get(i);
            if (vidDb.getD_time() == time) {
                vidDb.delete();
                mArrVid.remove(i);
                return;
            }
        }
    }
}
