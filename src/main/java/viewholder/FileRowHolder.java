/*
 * Finds a file row's thumbnail, file name and size views once, so a list can fill them without new
 * lookups.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import privalia.outputmessenger.R;

public class FileRowHolder
{
    public ImageView imgViewThumb=null;
    public TextView txtViewName=null;
    public TextView txtViewSize=null;

    /**
     * The casts need each id to hold the named widget type.
     */
    public FileRowHolder(View root)
    {
        imgViewThumb = (ImageView)root.findViewById(R.id.layout_file_row_thumb_imgview);
        txtViewName =(TextView)root.findViewById(R.id.layout_file_row_filename_txtview) ;
        txtViewSize =(TextView)root.findViewById(R.id.layout_file_row_filesize_txtview) ;

    }
}
