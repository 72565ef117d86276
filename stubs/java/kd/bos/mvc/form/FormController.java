/*
 * Stand-in for the platform's form controller: it releases the page of its view.
 */
package kd.bos.mvc.form;

public class FormController implements IFormController {

    private final FormView view;

    FormController(FormView view) {
        this.view = view;
    }

    /**
     * Releases the page: the view's model forgets its data and context variables. Each view is
     * its own page here, so no page id is needed.
     */
    public void release(String pageId) {
        view.release();
    }
}
