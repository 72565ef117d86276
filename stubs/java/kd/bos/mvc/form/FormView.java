/*
 * Stand-in for the platform's form view made for the web API: no page, only the model of the form
 * and the controller.
 */
package kd.bos.mvc.form;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class FormView implements IFormView {

    private final FormController controller = new FormController(this);
    private FormDataModel model;

    @Override
    public void initialize(FormShowParameter parameter) {
        model = new FormDataModel(EntityMetadataCache.getDataEntityType(parameter.getFormId()));
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.isInstance(controller) ? serviceClass.cast(controller) : null;
    }

    void release() {
        if (model != null) {
            model.release();
        }
    }
}
