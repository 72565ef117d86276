/*
 * Save parameters configured on an API record: built-in operation options and user-defined
 * options, each a list of key-value pairs. Both lists are null until set.
 */
package kd.bos.openapi.api.params;

import java.util.List;

/**
 * API记录上配置的保存参数：操作选项与自定义参数
 */
public class SaveParam {

    private List<Option> option;
    private List<Option> userOptions;

    public List<Option> getOption() {
        return option;
    }

    public void setOption(List<Option> option) {
        this.option = option;
    }

    public List<Option> getUserOptions() {
        return userOptions;
    }

    public void setUserOptions(List<Option> userOptions) {
        this.userOptions = userOptions;
    }

    /**
     * 一个选项：键与值
     */
    public static class Option {

        private String key;
        /**
         * Typed Object so that one option can hold any value shape; readers cast it themselves.
         */
        private Object values;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public Object getValues() {
            return values;
        }

        public void setValues(Object values) {
            this.values = values;
        }
    }
}
