package com.fendador.afaudiolib.bll.colleagues;

import com.fendador.afaudiolib.dal.Apb;
import com.fendador.afaudiolib.dal.Channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The channels of one discovery: the validated channels of Channel.AllChannels that the given
 * apbs serve, and which apb audio streams from.
 */
public class ChannelController {

    private final Apb[] mApbs;
    private final ArrayList<Channel> mAllChannels = new ArrayList<>();
    private int mActiveApbIndex = 0;

    /**
     * Each host's ip address to the channel numbers it serves.
     */
    public HashMap<String, List<Integer>> mHostChannelMap = new HashMap<>();

    public ChannelController(Apb[] apbs) {
        mApbs = (apbs != null) ? apbs : new Apb[0];

        // Channel.AllChannels is validated and sorted by Apb.getApbsFromJson; it may still hold
        // channels of earlier parses, so only channels served by these apbs are kept.
        for (Channel channel : Channel.AllChannels) {
            for (Apb channelApb : channel.apbs) {
                Apb apb = Apb.findApbByIp(channelApb.ipaddress, mApbs);
                if (apb == null) {
                    continue;
                }

                if (!mAllChannels.contains(channel)) {
                    mAllChannels.add(channel);
                }

                List<Integer> hostChannels = mHostChannelMap.get(apb.ipaddress);
                if (hostChannels == null) {
                    hostChannels = new ArrayList<>();
                    mHostChannelMap.put(apb.ipaddress, hostChannels);
                }
                if (!hostChannels.contains(channel.channel)) {
                    hostChannels.add(channel.channel);
                }
            }
        }
    }

    public Apb[] getApbs() {
        return mApbs;
    }

    public int getApbCount() {
        return mApbs.length;
    }

    public boolean isExpressDevice() {
        for (Apb apb : mApbs) {
            if (apb.isExpressDevice()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasChannels() {
        return !mAllChannels.isEmpty();
    }

    public boolean hasChannel(int channel) {
        return getChannelList().contains(channel);
    }

    public Apb getActiveApb() {
        return (mActiveApbIndex >= 0 && mActiveApbIndex < mApbs.length) ? mApbs[mActiveApbIndex] : null;
    }

    public int getActiveApbIndex() {
        return mActiveApbIndex;
    }

    public void setActiveApbIndex(int index) {
        mActiveApbIndex = index;
    }

    /**
     * The apb with the fewest users among those serving the channel, with its index in getApbs()
     * written to apbIndexOut; null and -1 when none serves it.
     */
    public Apb findBestApbForChannel(int channel, AtomicInteger apbIndexOut) {
        apbIndexOut.set(-1);
        Channel found = hasChannel(channel) ? Channel.FindChannelForChannelNum(channel) : null;
        Apb best = (found != null) ? found.getBestApbToConnectTo() : null;
        if (best != null) {
            for (int idx = 0; idx < mApbs.length; idx++) {
                if (best.ipaddress != null && best.ipaddress.equals(mApbs[idx].ipaddress)) {
                    apbIndexOut.set(idx);
                    return mApbs[idx];
                }
            }
        }
        return null;
    }

    /**
     * Channel n sits at index n; a number no apb serves gets a missing-channel placeholder.
     */
    public Channel[] getApbChannels() {
        int count = mAllChannels.isEmpty() ? 0 : mAllChannels.get(mAllChannels.size() - 1).channel + 1;
        Channel[] channels = new Channel[count];
        for (int n = 0; n < count; n++) {
            channels[n] = Channel.missingChannelFactory(n % 16, n);
        }
        for (Channel channel : mAllChannels) {
            channels[channel.channel] = channel;
        }
        return channels;
    }

    public ArrayList<Channel> getAllChannels() {
        return mAllChannels;
    }

    public List<Integer> getChannelList() {
        List<Integer> channels = new ArrayList<>();
        for (Channel channel : mAllChannels) {
            channels.add(channel.channel);
        }
        return channels;
    }

    public int getHostCount() {
        return mHostChannelMap.size();
    }

    public int getAudioMode() {
        Apb apb = getActiveApb();
        return (apb != null) ? apb.getAudioMode() : Apb.WAIOMODE_NOMODE;
    }
}
