/*
 * Stand-in for the platform's controller of a form view.
 */
package kd.bos.mvc.form;

public interface IFormController {
}
