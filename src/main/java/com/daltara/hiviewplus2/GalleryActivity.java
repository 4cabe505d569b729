/*
 * Builds the album grid from the pictures in two folders and hands a tapped picture to the
 * measuring screen. onResume rescans both folders into galleryList each time the screen comes to
 * the front and then tells the adapter, which reads that list for the cell count and for each
 * cell's image. The click listener uses the same list position to find the file it reads and sends
 * on.
 */
package com.daltara.hiviewplus2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The album: the pictures the live views saved (Constant.IMAGE_PATH) and the annotated ones
 * (Constant.VIDEO_PATH), newest first, as a grid. A tap opens MeasureActivity with the picture's
 * bytes under "bitmap".
 */
public class GalleryActivity extends Activity {
    /**
     * Rebuilt by onResume and shared by the adapter and the click listener, so a grid position is
     * an index into it.
     */
    private final ArrayList<CustomGallery> galleryList = new ArrayList<CustomGallery>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        GridView gridView = findViewById(R.id.gallery_grid);
        final GalleryAdapter adapter = new GalleryAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Reads the whole file again at full size. A file deleted since the last scan
                    // throws an IOException whose message names the path; it is shown as a toast
                    // and nothing is started.
                    byte[] bytes = Files.readAllBytes(new File(galleryList.get(position).sdcardPath).toPath());
                    Intent intent = new Intent(GalleryActivity.this, MeasureActivity.class);
                    intent.putExtra("bitmap", bytes);
                    startActivity(intent);
                } catch (IOException e) {
                    Toast.makeText(GalleryActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first so that returning from MeasureActivity picks up newly saved files without
        // listing the older ones twice.
        galleryList.clear();
        ArrayList<File> files = new ArrayList<File>();
        for (String folder : new String[]{Constant.IMAGE_PATH, Constant.VIDEO_PATH}) {
            File[] list = new File(folder).listFiles();
            // listFiles gives null for a missing or unreadable folder, and that folder is then
            // skipped.
            if (list != null) {
                files.addAll(Arrays.asList(list));
            }
        }
        // Newest first across both folders. For example, a file modified at 2000 ms comes before
        // one modified at 1000 ms, whichever folder holds it.
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            String name = file.getName().toLowerCase();
            // The name is lowercased, so .JPG and .PNG pass too. Folders and other files are
            // dropped without changing the sorted order of the rest.
            if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                CustomGallery item = new CustomGallery();
                item.sdcardPath = file.getAbsolutePath();
                galleryList.add(item);
            }
        }
        ((BaseAdapter) ((GridView) findViewById(R.id.gallery_grid)).getAdapter()).notifyDataSetChanged();
    }

    private class GalleryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return galleryList.size();
        }

        @Override
        public Object getItem(int position) {
            return galleryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A reused cell keeps its layout, but its image is replaced on every call.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_gallery, parent, false);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, so a 640x480 picture becomes 160x120
            // for the cell.
            options.inSampleSize = 4;
            ((ImageView) convertView.findViewById(R.id.gallery_image))
                    .setImageBitmap(BitmapFactory.decodeFile(galleryList.get(position).sdcardPath, options));
            return convertView;
        }
    }
}
