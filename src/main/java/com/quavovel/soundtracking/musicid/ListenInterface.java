package com.quavovel.soundtracking.musicid;

import com.quavovel.soundtracking.models.v1.SongGN;

// passed to ListenInstance, receives the results after a listen attempt
public interface ListenInterface {
    public void updateStatus(String status, boolean clear_status);
    public void updateSample(byte[] sample);

    public void onIdentificationSuccess(SongGN song_gn);
    public void onIdentificationFail(String status, SongGN song_gn);
}
