package evnedor.android.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    public static final int RESOLUTION_FULL_HD = 1920;

    /**
     * Stretches the decoded image over the whole of bmp, which must be mutable. Null or empty
     * input leaves bmp untouched.
     */
    public static void criarAvatar(byte[] image, Bitmap bmp) {
        // Caso não exista imagem... não tem o porque desenhar algo...
        if (image == null || image.length <= 0) {
            return;
        }

        Bitmap foto = BitmapFactory.decodeByteArray(image, 0, image.length);
        Canvas canvas = new Canvas(bmp);
        Path path = new Path();
        // Cortar a imagem...
        path.addRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()), Path.Direction.CW);
        canvas.clipPath(path);
        canvas.drawBitmap(foto, new Rect(0, 0, foto.getWidth(), foto.getHeight()),
                new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), null);
    }

    /**
     * EXIF is read from its own stream before decoding the bitmap. Returns false if no bitmap can
     * be decoded. Otherwise writes a JPEG at quality 90 to output.
     */
    public static boolean scaleMaxSize(ContentResolver contentResolver, Uri photoUri, File output, int maxContentSize) throws IOException {
        ExifInterface exif = null;
        try (InputStream inputStream = contentResolver.openInputStream(photoUri)) {
            if (inputStream != null) {
                exif = new ExifInterface(inputStream);
            }
        }

        Bitmap photo = MediaStore.Images.Media.getBitmap(contentResolver, photoUri);
        if (photo == null) {
            return false;
        }
        int bmpWidth = photo.getWidth();
        int bmpHeight = photo.getHeight();
        Matrix matrix = new Matrix();
        int operacoes = 0;

        if (bmpWidth > maxContentSize || bmpHeight > maxContentSize) {

            // The longer side is scaled to maxContentSize, keeping the aspect ratio. E.g.
            // 4000x3000 with 1920 gives scale 0.48, so 1920x1440.
            float scale = (float) maxContentSize / Math.max(bmpWidth, bmpHeight);
            matrix.postScale(scale, scale);
            operacoes++;
        }

        if (exif != null) {
            final int rotateAngle = getRotateAngle(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL));
            if (rotateAngle != 0) {
                // Rotation is composed after scaling, and createBitmap applies both in one pass.
                matrix.postRotate(rotateAngle);
                operacoes++;
            }
        }

        // With no scaling or rotation needed, the decoded bitmap is written unchanged.
        if (operacoes > 0) {
            photo = Bitmap.createBitmap(photo, 0, 0, bmpWidth, bmpHeight, matrix, true);
        }

        try (FileOutputStream out = new FileOutputStream(output)) {
            if (!photo.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new RuntimeException("Não foi possível converter a imagem para JPEG");
            }
        }

        return true;
    }

    /**
     * Only pure rotations map to an angle; flipped or transposed orientations give 0.
     */
    private static int getRotateAngle(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;

            default:
                return 0;
        }
    }
}
