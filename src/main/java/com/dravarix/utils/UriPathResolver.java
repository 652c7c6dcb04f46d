/*
 * Turns a content URI returned by a picker into a file-system path, logging its parts first.
 * getPath picks one branch by authority: a gallery path prefix is stripped, external-storage and
 * media document ids are mapped to paths or MediaStore queries, and the rest are queried for the
 * _data column through queryDataColumn.
 */
package com.dravarix.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

public class UriPathResolver
{
    public static String getPath(Context context, Uri uri)
    {
        if (uri != null)
        {
            FileHelper.writeLog(context, "=uri= " + uri);
            FileHelper.writeLog(context, "=getScheme= " + uri.getScheme());
            FileHelper.writeLog(context, "=getAuthority= " + uri.getAuthority());
            FileHelper.writeLog(context, "=getPath= " + uri.getPath());
        }
        String path = null;
        // A null uri and any scheme other than content, including "file", skip every branch and
        // yield null.
        String scheme = uri == null ? null : uri.getScheme();
        if ("content".equals(scheme))
        {
            if (isGalleryUri(uri))
            {
                String uriPath = uri.getPath(); // "/root/storage/emulated/0/DCIM/Screenshots/xxx.jpg"
                if (uriPath != null)
                {
                    int idx = uriPath.indexOf("/root");
                    // Only a path starting with "/root" is used; dropping five characters turns
                    // "/root/storage/emulated/0/a.jpg" into "/storage/emulated/0/a.jpg".
                    if (idx == 0) // 以哪个字符开始
                    {
                        path = uriPath.substring(5);
                    }
                }
            }
            else if ("media".equals(uri.getAuthority()))
            {
                // The plain media authority is queried directly, with the URI itself selecting the
                // row.
                path = queryDataColumn(context, uri, null, null);
            }
            else if (isExternalStorageUri(uri))
            {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String sType = split[0]; // 存储空间类型
                // A "primary:DCIM/a.jpg" id maps to the external storage directory plus
                // "/DCIM/a.jpg"; other volume types leave path null.
                if ("primary".equalsIgnoreCase(sType))
                {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
            else if (isDownloadsUri(uri))
            {
                // A numeric downloads document id is appended to the public downloads URI and
                // queried; a prefixed one, such as "msf:12", gives null.
                final String id = DocumentsContract.getDocumentId(uri);
                if (!TextUtils.isDigitsOnly(id))
                    return null;
                final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                return queryDataColumn(context, contentUri, null, null);
            }
            // MediaProvider
            else if (isMediaDocumentUri(uri))
            {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0]; // "image:21630"
                Uri contentUri = null;
                if ("image".equals(type))
                {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("video".equals(type))
                {
                    // im: content://com.android.providers.media.documents/document/camera_video:618
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("audio".equals(type))
                {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // Other types, such as "document", give null.
                if (contentUri == null)
                    return null;
                // The part after the colon selects the row by _id in the chosen MediaStore table,
                // e.g. "audio:42" queries _id 42 in the audio table.
                return queryDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
            else
            {
                // Any other content authority is queried for _data on the URI itself.
                path = queryDataColumn(context, uri, null, null);
            }
        }

        // Branches that return early skip this log line.
        if (path != null)
            FileHelper.writeLog(context, "=path= " + path);
        return path;
    }

    // 查询 _data 列得到文件路径
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
    {
        // A cursor without _data gives null. The cursor is closed even if the query throws.
        final String dataKey = MediaStore.Images.ImageColumns.DATA;
        // Only the DATA column is requested; with a null selection the URI alone picks the row.
        final String[] projection = {dataKey};
        String path = null;
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // Only the first row is read; a null or empty cursor leaves path null.
            if (cursor != null && cursor.moveToFirst())
            {
                int column_index = cursor.getColumnIndex(dataKey);
                if (column_index > -1)
                {
                    path = cursor.getString(column_index);
                }
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return path;
    }

    /**
     * Each check below compares the URI's authority with one fixed provider authority.
     */
    private static boolean isGalleryUri(Uri uri)
    {
        return "com.android.gallery3d.provider".equals(uri.getAuthority());
    }

    private static boolean isExternalStorageUri(Uri uri)
    {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsUri(Uri uri)
    {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocumentUri(Uri uri)
    {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
