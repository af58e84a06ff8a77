/*
 * Handles the result of a file upload. On success it records the file id in the shared
 * ServerFunctions.blobid and dismisses the dialog. For a profile picture it then sets the user's
 * file id and updates the user with an UpdateUserCallback carrying the public URL. On error it
 * dismisses the dialog and shows a profile or general upload error.
 */
package com.utils;

import android.os.Bundle;

import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.tellenex.R;

import java.util.List;

class UploadFileCallback extends QBEntityCallbackImpl<QBFile>
{
    private final boolean updateProfilePic;
    private final QBUser user;

    UploadFileCallback(final boolean isItProfile, final QBUser quser)
    {
        updateProfilePic = isItProfile;
        user = quser;
    }

    @Override
    public void onSuccess(final QBFile qbFile, final Bundle params)
    {
        try
        {
            final String publicUrl = qbFile.getPublicUrl();
            // Must be set before updateUser, since UpdateUserCallback reads blobid instead of
            // receiving it.
            ServerFunctions.blobid = qbFile.getId();
            Functions.dismissDialog();
            if (updateProfilePic)
            {
                    user.setFileId(ServerFunctions.blobid);
                    QBUsers.updateUser(user, new UpdateUserCallback(this, publicUrl));
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(final List<String> errors)
    {
        Functions.dismissDialog();
        ServerFunctions.function.showToast(updateProfilePic ? R.string.error_uploading_pp : R.string.error_uploading_file);
    }
}
