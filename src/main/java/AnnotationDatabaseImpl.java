/*
 * Fills caller-provided collections with fixed injection metadata: which fields carry InjectView,
 * Inject and InjectResource in each activity and fragment class, which classes have any injection
 * point, and which types are injected. Each fill method only adds to the collection it is given
 * and returns nothing, so the caller owns the collections and the methods can run in any order. No
 * method or constructor injection points are recorded. The set of bindable types also depends on
 * two FragmentUtil flags read at call time.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

public class AnnotationDatabaseImpl extends AnnotationDatabase {

    /**
     * Builds a three-level map from annotation name to class name to the names of that class's
     * annotated fields. Each annotation block reuses the inner map already stored under its name
     * and creates one only when it is absent, so classes recorded earlier under that annotation
     * are kept. A class key that is already present has its set replaced, not merged.
     */
    @Override
    public void fillAnnotationClassesAndFieldsNames(HashMap<String,Map<String,Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet) {
        // These three locals are reused by every block below; only the order of reassignment keeps
        // the blocks apart.
        String annotationName;
        Map<String,Set<String>> entry;
        Set<String> s;

        annotationName = "roboguice.inject.InjectView";
        entry = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationName);
        if(entry==null) {
            entry = new HashMap<String,Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationName,entry);
        }
        // A new set is made before each class; reusing the previous one would make classes share
        // one set and collect each other's field names.
        s = new HashSet<String>();
        s.add("rootLayout");
        s.add("actionBtn");
        s.add("emailErrTxt");
        s.add("reg_news_chk");
        s.add("emailTxt");
        entry.put("com.sollavan.android.cobo.fragment.SubscribeFragment",s);
        s = new HashSet<String>();
        s.add("fbLoginButton");
        s.add("background");
        s.add("loginTxt");
        s.add("regTxt");
        s.add("agreeStatement");
        entry.put("com.sollavan.android.cobo.fragment.LoginFragment",s);
        s = new HashSet<String>();
        s.add("background");
        entry.put("com.sollavan.android.cobo.activity.AuthActivity",s);
        s = new HashSet<String>();
        s.add("webView_title");
        s.add("webView");
        entry.put("com.sollavan.android.cobo.fragment.BaseWebContentFragment",s);
        s = new HashSet<String>();
        // Insertion order does not matter because HashSet keeps no order and drops duplicates.
        s.add("letter4");
        s.add("letter3");
        s.add("letter2");
        s.add("letter1");
        s.add("description");
        s.add("bg4");
        s.add("bg3");
        s.add("caption");
        s.add("bg2");
        s.add("bg1");
        entry.put("com.sollavan.android.cobo.fragment.SplashFragment",s);
        s = new HashSet<String>();
        s.add("rootLayout");
        s.add("resetBtn");
        s.add("backButton");
        s.add("emailErrTxt");
        s.add("emailTxt");
        entry.put("com.sollavan.android.cobo.fragment.LoginForgetPassFragment",s);
        s = new HashSet<String>();
        s.add("passTxt");
        s.add("rootLayout");
        s.add("confirmPassErrTxt");
        s.add("backButton");
        s.add("actionBtn");
        s.add("emailErrTxt");
        s.add("reg_news_chk");
        s.add("lastNameErrTxt");
        s.add("firstNameErrTxt");
        s.add("lastNameTxt");
        s.add("passErrTxt");
        s.add("confirmPassTxt");
        s.add("emailTxt");
        s.add("firstNameTxt");
        entry.put("com.sollavan.android.cobo.fragment.RegisterFragment",s);
        s = new HashSet<String>();
        s.add("passTxt");
        s.add("rootLayout");
        s.add("backBtn");
        s.add("emailErrTxt");
        s.add("forgotTxt");
        s.add("passErrTxt");
        s.add("emailTxt");
        s.add("loginBtn");
        entry.put("com.sollavan.android.cobo.fragment.LoginEmailFragment",s);
        s = new HashSet<String>();
        s.add("letter4");
        s.add("letter3");
        s.add("letter2");
        s.add("letter1");
        s.add("description");
        s.add("bg4");
        s.add("bg3");
        s.add("caption");
        s.add("bg2");
        s.add("bg1");
        // SplashActivity gets the same ten names as SplashFragment, but in its own set instance.
        entry.put("com.sollavan.android.cobo.activity.SplashActivity",s);

        // SplashActivity appears under all three annotations, each with different fields: ten view
        // fields, layoutInflater and splash, so a class can have separate field sets per
        // annotation key.
        annotationName = "com.google.inject.Inject";
        entry = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationName);
        if(entry==null) {
            entry = new HashMap<String,Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationName,entry);
        }
        s = new HashSet<String>();
        s.add("layoutInflater");
        entry.put("com.sollavan.android.cobo.activity.SplashActivity",s);

        annotationName = "roboguice.inject.InjectResource";
        entry = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationName);
        if(entry==null) {
            entry = new HashMap<String,Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationName,entry);
        }
        s = new HashSet<String>();
        s.add("splash");
        entry.put("com.sollavan.android.cobo.fragment.SplashFragment",s);
        s = new HashSet<String>();
        s.add("splash");
        entry.put("com.sollavan.android.cobo.activity.SplashActivity",s);


    }

    /**
     * Left empty, so the passed map comes back unchanged and no method injection points are
     * reported.
     */
    @Override
    public void fillAnnotationClassesAndMethods(HashMap<String,Map<String,Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet) {
    }

    @Override
    public void fillAnnotationClassesAndConstructors(HashMap<String,Map<String,Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet) {
    }


    /**
     * Adds the same nine class names that are keyed in the field maps above; because the target is
     * a HashSet, calling this twice adds nothing new.
     */
    @Override
    public void fillClassesContainingInjectionPointSet(HashSet<String> classesContainingInjectionPointsSet) {
        classesContainingInjectionPointsSet.add("com.sollavan.android.cobo.fragment.LoginFragment");
        classesContainingInjectionPointsSet.add("com.sollavan.android.cobo.fragment.SubscribeFragment");
        classesContainingInjectionPointsSet.add("com.sollavan.android.cobo.activity.AuthActivity");
        classesContainingInjectionPointsSet.add("com.sollavan.android.cobo.fragment.BaseWebContentFragment");
        classesContainingInjectionPointsSet.add("com.sollavan.android.cobo.fragment.SplashFragment");
        classesContainingInjectionPointsSet.add("com.sollavan.android.cobo.fragment.LoginForgetPassFragment");
        classesContainingInjectionPointsSet.add("com.sollavan.android.cobo.fragment.LoginEmailFragment");
        classesContainingInjectionPointsSet.add("com.sollavan.android.cobo.fragment.RegisterFragment");
        classesContainingInjectionPointsSet.add("com.sollavan.android.cobo.activity.SplashActivity");

    }

    /**
     * Adds the type names of the injected values, one string per type.
     */
    @Override
    public void fillBindableClasses(HashSet<String> injectedClasses) {
        injectedClasses.add("android.widget.ImageButton");
injectedClasses.add("android.widget.Button");
injectedClasses.add("INT");
injectedClasses.add("android.widget.CheckBox");
injectedClasses.add("com.sollavan.android.cobo.widget.AlphaStateButton");
injectedClasses.add("android.widget.EditText");
injectedClasses.add("android.widget.TextView");
injectedClasses.add("android.widget.ImageView");
injectedClasses.add("android.widget.RelativeLayout");
injectedClasses.add("android.webkit.WebView");
injectedClasses.add("android.view.LayoutInflater");

        // The two FragmentManager types are added only when the matching FragmentUtil flag is
        // true, so the result varies between runtimes that have either, both or neither.
        if(FragmentUtil.hasNative) {
            injectedClasses.add("android.app.FragmentManager");
        }
        if(FragmentUtil.hasSupport) {
            injectedClasses.add("android.support.v4.app.FragmentManager");
        }
    }

}
