/*
 * Sends a resident a WhatsApp alert about a visitor at the gate, with a photo when one can be
 * found. sendMessageToResident builds the message text, fills the shared fields (context,
 * phoneNumber, messageText, packageManager, viewIntent), and then picks an image source. Depending
 * on the source, the bitmap reaches processBitmap directly or through Picasso, or reaches
 * getBitmap from an async download. Both paths save the bitmap, obtain a content Uri and start an
 * ACTION_SEND intent aimed at WhatsApp. When no image can be produced, they fall back to
 * viewIntent, a text-only link that opens WhatsApp. Because of this, those fields must be set
 * before any bitmap callback runs.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.UUID;

public class SendWhatsappMessage implements AsyncBitmapResponse {

    Context context;
    PackageManager packageManager = null;
    Intent viewIntent = null;
    String phoneNumber = null;
    Uri imageUri = null;
    String messageText = null;

    /**
     * Called for decoded Base64, Picasso and resource images. Its logic matches getBitmap, except
     * that it also shows a toast when an exception occurs.
     */
    private void processBitmap(Bitmap incomingMessage) {
        String fixedNumber = null;
        fixedNumber = phoneNumber.replace("+","");
        fixedNumber = fixedNumber.replace(" ","");

        // This action string is only a placeholder: it is replaced with ACTION_SEND before the
        // intent is ever started.
        Intent intent = new Intent("Intent.ACTION_VIEW");
        // Avoid crash in case image was not loaded.
        if (incomingMessage != null) try {
            // From Android Q on, images go through MediaStore scoped storage. Older versions write
            // a file into the app's external files folder and share it through FileProvider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final String imageName = UUID.randomUUID().toString() + ".jpeg";
                imageUri = saveBitmap(context, incomingMessage, Bitmap.CompressFormat.JPEG, "image/*", imageName, "share_image_");
            } else {
                imageUri = getBitmapFromDrawable(incomingMessage);
            }
            if (imageUri != null) {
                intent.setAction(Intent.ACTION_SEND);
                intent.setTypeAndNormalize("image/*");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                intent.setPackage("com.whatsapp");
                // The read grant lets WhatsApp open the content Uri, which it could not read
                // without it.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra("jid", fixedNumber + "@s.whatsapp.net");//phone number without "+" prefix
                context.startActivity(intent);
            } else {
                // If no image Uri could be obtained, the text-only link is used, but only when
                // some app can handle it.
                if (viewIntent.resolveActivity(packageManager) != null) {
                    context.startActivity(viewIntent);
                }
            }
        } catch (Exception exception) {
            //Avoiding the crash in case something else happens
            Toast.makeText(context, " ", Toast.LENGTH_SHORT).show();
            // openTextLink needs viewIntent and packageManager, which sendMessageToResident sets
            // before any image is decoded.
            openTextLink();
        } else {
            openTextLink();
        }

    }

    /**
     * Inserts a MediaStore image row, writes the compressed bitmap into it and returns its Uri.
     * Every failure throws IOException instead of returning null.
     */
    @NonNull
    private Uri saveBitmap(@NonNull final Context context, @NonNull final Bitmap bitmap,
                           @NonNull final Bitmap.CompressFormat format,
                           @NonNull final String mimeType,
                           @NonNull final String displayName,
                           @Nullable final String subFolder) throws IOException {

        String relativeLocation = Environment.DIRECTORY_PICTURES;

        if (!TextUtils.isEmpty(subFolder)) {
            // With the "share_image_" subfolder, the image is stored under Pictures/share_image_.
            relativeLocation += File.separator + subFolder;
        }

        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);

        final ContentResolver resolver = context.getContentResolver();

        OutputStream stream = null;
        Uri uri = null;

        try {
            final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            uri = resolver.insert(contentUri, values);

            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }

            stream = resolver.openOutputStream(uri);

            if (stream == null) {
                throw new IOException("Failed to get output stream.");
            }

            // Quality 40 compresses JPEG heavily to keep the shared image small. A false return
            // means nothing usable was written.
            if (!bitmap.compress(format, 40, stream)) {
                throw new IOException("Failed to save bitmap.");
            }
        } catch (IOException e) {
            // Deleting the half-created row keeps an empty entry out of the gallery.
            if (uri != null) {
                // Don't leave an orphan entry in the MediaStore
                resolver.delete(uri, null, null);
            }

            // Rethrowing lets the caller fall back to the text-only link.
            throw e;
        } finally {
            if (stream != null) {
                // Closing the stream in finally frees it on success and on failure alike.
                stream.close();
            }
        }

        return uri;
    }

    /**
     * Callback from AsyncGettingBitmapFromUrl when the image is downloaded without an ImageView. A
     * null bitmap, meaning the download failed, opens the text-only link.
     */
    @Override
    public void getBitmap(Bitmap incomingBitmap) {
        String fixedNumber = null;
        fixedNumber = phoneNumber.replace("+","");
        fixedNumber = fixedNumber.replace(" ","");

        Intent intent = new Intent("Intent.ACTION_VIEW");
        // Avoid crash in case image was not loaded.
        if (incomingBitmap != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    final String imageName = UUID.randomUUID().toString() + ".jpeg";
                    imageUri = saveBitmap(context, incomingBitmap, Bitmap.CompressFormat.JPEG, "image/*", imageName, "share_image_");
                } else {
                    imageUri = getBitmapFromDrawable(incomingBitmap);
                }
                if(imageUri != null) {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, messageText);
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    intent.setTypeAndNormalize("image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setPackage("com.whatsapp");
                    intent.putExtra("jid", fixedNumber + "@s.whatsapp.net");//phone number without "+" prefix
                    context.startActivity(intent);
                } else {
                    if (viewIntent.resolveActivity(packageManager) != null) {
                        context.startActivity(viewIntent);
                    }
                }
            }
            catch (Exception exception) {
                //Avoiding the crash in case something else happens
                openTextLink();
            }

        } else {
            openTextLink();
        }
    }

    /**
     * Starts the text-only link only when an activity can resolve it, so a device without WhatsApp
     * does nothing instead of crashing.
     */
    private void openTextLink() {
        if (viewIntent.resolveActivity(packageManager) != null) {
            context.startActivity(viewIntent);
        }
    }

    /**
     * Writes the bitmap as PNG to a file named with the current milliseconds, so repeated shares
     * do not overwrite each other. Returns null on an IOException.
     */
    public Uri getBitmapFromDrawable(Bitmap bitmapDrawable) {
        Uri bmpUri = null;
        try {
            File file =  new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 40 has no effect here.
            bitmapDrawable.compress(Bitmap.CompressFormat.PNG, 40, out);
            out.close();
            if (Build.VERSION.SDK_INT >= 24) {
                bmpUri = FileProvider.getUriForFile(
                        context, "com.pelnonix.society.societyserviceprovider.fileprovider", file);
            } else {
                bmpUri = Uri.fromFile(file);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpUri;
    }

    /**
     * Puts the bitmap into the shared gallery under the title "Title" and parses the path that is
     * returned into a Uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Returns the stored "auto_whitelist" value, or a single space when it is absent. This
     * requires context to be set first.
     */
    public String readsAutoWhitelist()  {
        SharedPreferences preferences = context.getSharedPreferences("auto_whitelist",
                Context.MODE_PRIVATE);
        String name = preferences.getString("auto_whitelist", null);
        return (name != null) ? preferences.getString("auto_whitelist", " ") : " ";
    }


    /**
     * Supplies the society name used in the message signature, or a single space when it is
     * absent, so the message still ends with a name line.
     */
    public String readsSelectedSocietyName()  {
        SharedPreferences preferences = context.getSharedPreferences("selected_society_name",
                Context.MODE_PRIVATE);
        String name = preferences.getString("selected_society_name", null);
        return (name != null) ? preferences.getString("selected_society_name", " ") : " ";
    }

    /**
     * Builds the alert text from the visit details, then shares it along with the first image
     * source available, in this order: Base64 data, a remote image id, then a local resource id.
     * If there is none, only the text is sent.
     */
    public void sendMessageToResident(Context currentContext, String alertType, String visitType, String residentMobile, String flatNumber, String guestType, String visitorMobile, String vehicleNumber, String visitorId, String codename, String deliveryServiceName, String vehicleType, String base64Image, String imageId, int localImageIdentifier, ImageView imageView ) {
        context = currentContext;
        phoneNumber = residentMobile;
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        Calendar cal = Calendar.getInstance();
        String message   =  "";
        String gatePassActivation = "";
        String gatePassPerpetual = "";
        String timeofEntry = dateFormat.format(cal.getTime());
        String vehicleCategory = vehicleType;
        // The raw guestType is kept as the label unless it is "private", "delivery" or "cabs".
        String guestTypeMessaging = guestType;

        if(guestType.equals("private")) {
            guestTypeMessaging = "Private - Visitor";
        }
         else {
            if(guestType.equals("delivery")) {
                // The value "NA" means no brand was given, so the label drops the bracketed brand.
                if ((deliveryServiceName != null) && !deliveryServiceName.equals("NA")) {
                    guestTypeMessaging = "Home - Delivery [ " + deliveryServiceName + " ]";
                } else {
                    guestTypeMessaging = "Home - Delivery";
                }
            } else {
                if(guestType.equals("cabs")) {
                   if( (deliveryServiceName != null) && !deliveryServiceName.equals("NA") ) {
                       guestTypeMessaging = "Cab Service [ "+deliveryServiceName+" ]";
                   } else {
                       guestTypeMessaging = "Cab Service";
                   }
                } //guestType = cabs
            }
         }

        // When the resident could not be reached and the visitor's mobile was checked by OTP, a
        // longer opening explains why entry was allowed.
        if( alertType.equals("OTP-VERIFIED-ENTRY")) {
            message = " SocietyGate Entry Alert\n(https://www.societygate.example) \n\n" +
                    "We tried reaching you to check authorisation of your guest's entry into the campus. However, we could not reach you. " +
                    "As per the process, we have verified the visitor's mobile number and are allowing entry. " +
                    "Please check following details and revert back if you are not expecting this visit.\n\n" +
                    "Time of Entry: " + timeofEntry + "\nGuest Type: " + guestTypeMessaging ;
        } else {
            message = "  SocietyGate Entry Alert\n(https://www.societygate.example) " +
                    "\n\nTime of Entry: " + timeofEntry +"\nGuest Type: " + guestTypeMessaging ;
        }

            if( (deliveryServiceName != null) && !deliveryServiceName.equals("NA") ) {
               message = message + "\nBrand - Vendor(or Easy Reference Code): " + deliveryServiceName;
            }

        // Only "car", "bike" and "walk" get readable labels, and any other value appears in the
        // message as given.
        if(vehicleType.equals("car") ){
            vehicleCategory = "Car";
        } else {
            if(vehicleType.equals("bike") ) {
                vehicleCategory = "Bike";
            } else {
                if(vehicleType.equals("walk") ) { //the values are "car", "bike" and "walk" - case sensitive
                    vehicleCategory = "Walk - Pedestrian";
                }
            }
        }

        message = message +"\nLocation: "+flatNumber +"\nApproval State: "+visitType+"\nVehicle Type: "+vehicleCategory  ;
        if(vehicleNumber != null) {
                // "NA" and "NOT_ON_VEHICLE" both mean there is no plate, so the line is left out.
                if( !vehicleNumber.equals("NA") &&  !vehicleNumber.equals("NOT_ON_VEHICLE") )
                        message = message+ "\nVehicle Number: " + vehicleNumber;
            }
        if( (visitorMobile != null)
               && !visitorMobile.equals("NA") )
            message = message+"\nMobile Number: "+visitorMobile;
        if(codename != null) {
            if( ! codename.equals("NA") )
                message = message + "\nGuest Memorable Reference: " + codename;
        }
        // Only private visitors who are not denied and are not on foot can get a gate-pass link.
        // All other cases end with the call-back line.
        if( guestType.equals("private") ) {
            if( (!visitType.contains("DENIED")) && (!vehicleCategory.equals("Walk - Pedestrian") ) ) {

                // For an already whitelisted visitor, the link offered removes seamless entry.
                if(alertType.equals("PRIVATE_WHITELISTED")) {
                    gatePassPerpetual = "https://www.societygate.example/visitor/"+visitorId+"/deactivation";
                    message = message + "\n\nIf you feel, the seamless entry of this guest should NOT be allowed " +
                            "from next time onwards, please click on the link here: " + gatePassPerpetual + "\n\n" +
                            "Upon clicking this link, the visitor will have to undergo complete authorisation procedures at the gate.";

                } else {
                    if(alertType.equals("full_verification")) {
                        // For example, a private visitor on a "bike" under "full_verification"
                        // gets an activation link, while a "walk" visitor gets only the call-back
                        // line.
                        if( (vehicleCategory.equals("Car") || vehicleCategory.equals("Bike"))) {
                            gatePassActivation = "https://www.societygate.example/visitor/" + visitorId + "/activation";
                        } else {
                            gatePassActivation = "";
                        }

                        if (gatePassActivation.isEmpty()) { //for walkins
                            message = message + "\n\nIf this is not as expected, please call back at this number.";
                        } else {  //for vehicle entry
                            message = message + "\n\nIf this is not as expected, please call back at this number.\n\n" +
                                    "Further if this visit is of a trusted guest and you wish to grant them " +
                                    "seamless entry(entry without any authorisation needed from a resident to whom " +
                                    "this guest is visiting) from next time, please click the given URL: " + gatePassActivation;

                        }
                    } else {
                        message = message + "\n\nIf this is not as expected, please call back at this number.";
                    }
                }
            } else {
                message = message + "\n\nIf this is not as expected, please call back at this number.";
            }

        } else {
            message = message + "\n\nIf this is not as expected, please call back at this number.";
        }

        // The signature is added last, so the society name always closes the message.
        message = message + "\n\nRegards,\nSecurity Team,\n"+readsSelectedSocietyName();
        messageText = message;
        // These shared fields must be set before any image path runs, because processBitmap,
        // getBitmap and the Picasso callbacks all read them.
        packageManager = context.getPackageManager();
        viewIntent =
                new Intent("android.intent.action.VIEW");

        // The phone number is inserted without "+" and spaces. The message is URL-encoded as
        // UTF-8, so spaces become "+".
        String url = "https://api.whatsapp.com/send?phone=" + phoneNumber.replace("+", "").replace(" ", "") + "&text=" ;
        try {
            // Form encoding also turns the message's newlines into "%0A", so line breaks survive
            // in the link.
            url = url + URLEncoder.encode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Binding the link to the WhatsApp package means resolveActivity returns null when
        // WhatsApp is not installed.
        viewIntent.setPackage("com.whatsapp");
        viewIntent.setData(Uri.parse(url));

        try {
            if((base64Image != null) && !base64Image.equals("NA")) {
                // BitmapFactory returns null for bytes it cannot decode, and processBitmap then
                // falls back to the text link.
                byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                processBitmap(decodedByte);
            } else {
                if ((imageId != null) && !imageId.equals("NA")) {
                    //load through Picasso when an ImageView is given
                    if(imageView != null) {
                                //load into target
                                String S3Image = "https://media.societygate.example/folder/" + imageId + ".jpg";
                                // The target hands the loaded bitmap to processBitmap, and a
                                // failed load sends the text-only link.
                                final Target imageTarget = new Target() {
                                            @Override
                                            public void onBitmapLoaded(Bitmap incomingBitmap, Picasso.LoadedFrom from) {
                                                processBitmap(incomingBitmap);
                                            }

                                            @Override
                                            public void onBitmapFailed(Drawable errorDrawable) {
                                                if (viewIntent.resolveActivity(packageManager) != null) {
                                                    context.startActivity(viewIntent);
                                                }
                                            }

                                            @Override
                                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                            }
                                        };
                                // Keep a strong reference so the target is not collected.
                                imageView.setTag(imageTarget);
                                // Picasso calls the target on the main thread after the download
                                // finishes, so the message is sent after this method has returned.
                                Picasso.with(context)
                                        .load(S3Image)
                                        .into(imageTarget);
                            } else {
                                //avoid ImageView
                                String S3Image = "https://media.societygate.example/folder/" + imageId + ".jpg";
                                // Without an ImageView the image is fetched by a background task,
                                // which calls getBitmap on this object when it is done.
                                AsyncGettingBitmapFromUrl asyncGettingBitmapFromUrl = new AsyncGettingBitmapFromUrl();
                                asyncGettingBitmapFromUrl.delegate = this;
                                asyncGettingBitmapFromUrl.execute(new String[]{S3Image});
                        }
                    } else {
                    // A resource id of zero or below means there is no bundled image, so only the
                    // text is sent.
                    if(localImageIdentifier > 0) {
                        Bitmap localImage = BitmapFactory.decodeResource(      context.getResources(),
                                localImageIdentifier);                            processBitmap(localImage);
                        } else {
                            if (viewIntent.resolveActivity(packageManager) != null) {
                                context.startActivity(viewIntent);
                            }
                        }
             }
            }
        } catch(Exception exception) {
            //Avoiding the crash in case something else happens
            exception.printStackTrace();
        }

    }//end of sendMessageToResident

}
