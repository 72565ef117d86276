/*
 * Demo service contract: a supplier save call and an echo of various byte, integer, long and
 * decimal parameters.
 */
package kd.bos.openapi.service.custom.demo;

import java.math.BigDecimal;
import java.util.List;

public interface DemoService {
    /**
     * 测试方法
     */
    Object test();
    Object testByte(byte b ,List<Byte> ba,  Byte[] barr,byte[] barr2
            ,Integer i,List<Object> ia,long l,List<Long> la,BigDecimal n,List<BigDecimal > na);
}
