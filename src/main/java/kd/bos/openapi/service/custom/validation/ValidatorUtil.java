/*
 * Builds the javax.validation Validator of custom API calls through Hibernate Validator. Its
 * messages follow the locale of Spring's LocaleContextHolder, which SpringUtil sets from the
 * request. When no javax.el implementation is on the classpath, messages are put together without
 * expression language. EL_JAR tells where the EL implementation was found, for the log.
 */
package kd.bos.openapi.service.custom.validation;

import java.security.CodeSource;

import javax.el.ExpressionFactory;
import javax.validation.Configuration;
import javax.validation.MessageInterpolator;
import javax.validation.Validation;
import javax.validation.Validator;

import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.springframework.validation.beanvalidation.LocaleContextMessageInterpolator;

public class ValidatorUtil {

    /**
     * javax.el 实现所在的位置，没有时为null
     */
    protected static final String EL_JAR = findElJar();

    private static String findElJar() {
        try {
            Class<?> cls = ExpressionFactory.newInstance().getClass();
            CodeSource source = cls.getProtectionDomain().getCodeSource();
            return source == null ? cls.getName() : String.valueOf(source.getLocation());
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * @return 新建的校验器
     */
    public static Validator getValidator() {
        Configuration<?> configuration = Validation.byProvider(HibernateValidator.class).configure();
        MessageInterpolator interpolator = EL_JAR == null
                ? new ParameterMessageInterpolator() : configuration.getDefaultMessageInterpolator();
        return configuration.messageInterpolator(new LocaleContextMessageInterpolator(interpolator))
                .buildValidatorFactory().getValidator();
    }
}
