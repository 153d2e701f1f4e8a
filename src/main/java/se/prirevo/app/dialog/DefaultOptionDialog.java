/*
 * Builds BaseDialog instances through static factories that all funnel into one argument Bundle
 * with the keys BaseDialog reads. The variants differ only in which option texts are null and
 * whether the image is a resource id or a path.
 */
package se.prirevo.app.dialog;

import android.os.Bundle;

public class DefaultOptionDialog extends BaseDialog {

    public static DefaultOptionDialog newInstance(Integer imageResource, String titleText,
                                           String bodyText, String buttonText) {
        // The one-button case is the option variant with option1 null, which in turn is the
        // two-option variant with option2 null.
        return newInstanceWithOption(imageResource, titleText, bodyText, buttonText, null);
    }

    @Override
    public String getDialogName() {
        // The name embeds the title. Two dialogs with the same title get the same name and count
        // as the same dialog wherever names are compared, such as in DialogQueue.
        Bundle args = getArguments();

        String title = null;
        if (args == null || !args.containsKey("titleText")) {
            // Just do nothing
        } else {
            title = args.getString("titleText");
        }
        // With no title, Java string concatenation yields "DefaultOptionDialog-null".
        return "DefaultOptionDialog-" + title;
    }

    public static DefaultOptionDialog newInstanceWithOption(Integer imageResource, String titleText,
                                           String bodyText, String buttonText, String option1ButtonText) {
        return newInstanceWithTwoOptions(imageResource, titleText, bodyText, buttonText, option1ButtonText, null);
    }

    public static DefaultOptionDialog newInstanceWithImagePath(String imagePath, String titleText,
                                                               String bodyText, String buttonText, String option1ButtonText) {
        // The resource id is passed as null and stored as 0, so bindContent falls through to
        // loading from the path.
        DefaultOptionDialog f = new DefaultOptionDialog();
        f.setArguments(buildArguments(null, imagePath, titleText, bodyText, buttonText, option1ButtonText, null));
        return f;
    }

    public static DefaultOptionDialog newInstanceWithTwoOptions(Integer imageResource, String titleText,
                                                                String bodyText, String buttonText, String option1ButtonText, String option2ButtonText) {
        DefaultOptionDialog f = new DefaultOptionDialog();
        f.setArguments(buildArguments(imageResource, null, titleText, bodyText, buttonText, option1ButtonText, option2ButtonText));
        return f;
    }

    private static Bundle buildArguments(Integer imageResource, String imagePath,
                                         String titleText, String bodyText, String buttonText, String option1ButtonText, String option2ButtonText) {
        Bundle args = new Bundle();
        // A null resource id is stored as 0, the value bindContent treats as "no image resource".
        args.putInt("image", imageResource != null ? imageResource : 0);
        args.putString("imagePath", imagePath);
        args.putString("titleText", titleText);
        args.putString("bodyText", bodyText);
        args.putString("btnText", buttonText);
        args.putString("option1BtnText", option1ButtonText);
        args.putString("option2BtnText", option2ButtonText);
        return args;
    }
}
