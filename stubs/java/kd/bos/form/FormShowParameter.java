/*
 * Stand-in for the platform's show parameter of a form: the form to show; a view for the web API
 * is made from it.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.mvc.form.FormView;

public class FormShowParameter {

    private String formId;

    /**
     * A parameter from a map holding "formId".
     */
    public static FormShowParameter createFormShowParameter(Map<String, Object> param) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.formId = (String) param.get("formId");
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * A new view without a page, to be initialized with a parameter.
     */
    public IFormView createViewForWebApi() {
        return new FormView();
    }
}
