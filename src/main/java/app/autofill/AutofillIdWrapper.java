/*
 * Holds an AutofillId behind an Object-typed field; of() wraps one and getAutofillId() returns it,
 * and both require API level O or higher.
 */
package app.autofill;

import android.os.Build;
import android.view.autofill.AutofillId;

import androidx.annotation.RequiresApi;

/**
 * Wraps an AutofillId object, stored as a plain Object.
 */
public class AutofillIdWrapper {

    private final Object autofillId;

    @RequiresApi(Build.VERSION_CODES.O)
    private AutofillIdWrapper(AutofillId autofillId) {
        this.autofillId = autofillId;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static AutofillIdWrapper of(AutofillId autofillId) {
        return new AutofillIdWrapper(autofillId);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public AutofillId getAutofillId() {
        // The cast cannot fail, because the only constructor is private and stores an AutofillId
        // argument in this final field.
        return (AutofillId) autofillId;
    }
}
