/*
 * Finishes a profile-picture change after the user record is updated: saves the picture's public
 * URL and the file id that UploadFileCallback placed in ServerFunctions.blobid, then downloads
 * that file for the user; on error it shows the upload error toast.
 */
package com.utils;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;
import com.tellenex.R;

import java.util.List;

class UpdateUserCallback extends QBEntityCallbackImpl<QBUser>
{
    private final String publicUrl;

    UpdateUserCallback(UploadFileCallback uploadFileCallback, String _publicUrl)
    {
        publicUrl = _publicUrl;
    }

    @Override
    public void onSuccess(final QBUser user, final Bundle params)
    {
        ServerFunctions.sp.setProfilePic(publicUrl);
        ServerFunctions.sp.setProfilePicId(ServerFunctions.blobid);
        ServerFunctions.simplyDownloadFile(ServerFunctions.blobid, user.getId());
    }

    @Override
    public void onError(final List<String> errors)
    {
        ServerFunctions.function.showToast(R.string.error_uploading_pp);
    }
}
