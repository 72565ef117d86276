/*
 * Demo endpoints under /openapi/test2 that exercise the custom API features: binding models,
 * arrays, primitives and uploaded files; reading request headers and setting response headers and
 * HTTP status; calling another endpoint through the SDK; and raising exceptions on request. The
 * class has no fields, so methods share no state; per-request data is reached through
 * ServiceApiContext and RequestContext. Every endpoint returns a CustomApiResult, and the failure
 * paths set a non-200 status on the current response before returning CustomApiResult.fail.
 * testOpenApiSdkUtil drives getStringTest, supplying the name and X-Name header that getStringTest
 * echoes back.
 */
package kd.bos.openapi.service.custom.demo;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.openapi.base.statdata.ApiAggrService;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.HttpStatus;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.service.context.ServiceApiContext;

@ApiController(value = "dev", desc = "自定义API Demo样例2")
@ApiMapping(value = "/openapi/test2")
public class CustomDemoTestController {

    @ApiPostMapping(value = "/getCustomTest", desc = "获取Model数据")
    public CustomApiResult<CustomDemo2Model> getCustomTest(
            @Valid @NotNull @ApiParam("model参数") CustomDemo2Model model) {
        CustomApiResult<CustomDemo2Model> result = new CustomApiResult<>();

        if (model != null) {
            try {
                // The model's balance is reused as a delay in milliseconds, so a balance of 500
                // holds the request for half a second; Thread.sleep throws
                // IllegalArgumentException for a negative value, and nothing here catches it.
                int sleepMillis = model.getBalance();
                Thread.sleep(sleepMillis);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag that Thread.sleep cleared, so code later on this
                // thread can still see the interruption; the method then carries on and returns
                // the model.
                Thread.currentThread().interrupt();
            }

            // The bound model object itself is changed and returned as the data, with the current
            // time and a freshly generated ID appended to the name.
            model.setDate2(new Date());
            model.setName("DemoUser1-" + ID.genStringId());
            result.setData(model);
            //以设置的结果处理
            result.setErrorCode("OK");
            result.setMessage("Success");
        }

        return result;
    }

    @ApiPostMapping(value = "/getTextPlainTest", desc = "传输text/plain")
    public CustomApiResult<String> getTextPlainTest(
            @Valid @NotNull @ApiParam("数据") String data) {
        CustomApiResult<String> result = new CustomApiResult<>();

        // An empty string and a null both give "data:null", so a caller cannot tell them apart;
        // "abc" gives "data:abc".
        if (StringUtil.isEmpty(data)) {
            result.setData("data:null");
        } else {
            result.setData("data:" + data);
        }

        return result;
    }

    @ApiPostMapping(value = "/getStringTest", desc = "获取请求头、响应头")
    public CustomApiResult<String> getStringTest(@ApiParam("姓名") String name) {
        Map<String, String> reqHeader = ServiceApiContext.getRequest().getRequestHeaders();
        String token = "";
        String xname = "";
        if (reqHeader != null) {
            // Both spellings of the header name are tried, so a client that lower-cases headers is
            // still matched.
            token = reqHeader.get("accessToken");
            if (StringUtil.isEmpty(token)) {
                token = reqHeader.get("accesstoken");
            }
            xname = reqHeader.get("X-Name");
        }
        // Only a token of at least 20 characters is echoed, cut to its first 20 and wrapped in
        // asterisks; a shorter, missing or empty token becomes "(null)", so the response header
        // reads "Token(null)".
        if (token != null
                && token.length() >= 20) {
            token = "***" + token.substring(0, 20) + "***";
        } else {
            token = "(null)";
        }

        //可以在方法中设置响应头数据
        Map<String, String> repHeader = new HashMap<>(2);
        repHeader.put("X-MyToken", "Token" + token);
        // Headers and status are set on the current request's response object rather than on the
        // result body.
        ServiceApiContext.getResponse().setResponseHeaders(repHeader);
        ServiceApiContext.getResponse().setHttpStatus(200);
        CustomApiResult<String> result = new CustomApiResult<>();
        //以设置的结果处理
        result.setMessage("Success");
        if (StringUtil.isEmpty(name)) {
            name = "(Name is empty)";
        }
        // If the request had no X-Name header, xname is null and string concatenation writes
        // "header(X-Name):null".
        result.setData("YourName:" + name + ",header(X-Name):" + xname);
        return result;
    }

    @ApiPostMapping(value = "/testOpenApiSdkUtil", desc = "获取请求头、响应头")
    public CustomApiResult<String> testOpenApiSdkUtil(@ApiParam("姓名") String name) {
        //业务数据Data正文
        Map<String, Object> data = new HashMap<>(2);
        //请求头
        Map<String, String> header = new HashMap<>(2);
        data.put("name", name);
        data.put("name-eng", "demouser-sdkUtil");
        data.put("age", 18);

        header.put("X-Name", "demouser-header-sdkUtil");

        // Calls getStringTest on this same controller through the SDK, passing the name in the
        // body and X-Name as a header, so the returned data is that endpoint's
        // "YourName:…,header(X-Name):…" string.
        OpenApiResult result = (OpenApiResult) OpenApiSdkUtil.invokeOpenApi("/v2/open/openapi/test2/getStringTest", data, header);
        Object resdata = result.getData();
        if (resdata instanceof String) {
            return CustomApiResult.success((String) result.getData());
        } else {
            //特殊情况，数据非预期
            return CustomApiResult.success("");
        }
    }

    //region 各种方法测试
    @ApiPostMapping(value = "/getLongTest", desc = "获取ID")
    public CustomApiResult<Long> getLongTest(
            @Valid @NotNull @ApiParam("ID") long id) {
        // Returns the id plus one, so 41 gives 42; Long.MAX_VALUE wraps to Long.MIN_VALUE.
        id++;
        return CustomApiResult.success(id);
    }

    @ApiPostMapping(value = "/postSleepTest", desc = "测试线程等待时间")
    public CustomApiResult<String> postSleepTest(
            @Valid @NotNull @ApiParam("name") String name,
            @Valid @NotNull @ApiParam("sleep") long sleep) {
        String str = String.format("ParaName:%1s,CurrentUserName:%2s,ThreadSleep:%3s millseconds.", name,
                RequestContext.get().getUserName(), sleep);
        try {
            // The sleep happens before the special values below are checked, so 88, 99 and 666 all
            // wait that many milliseconds first.
            Thread.sleep(sleep);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        // 88 raises an unchecked exception and 99 raises the platform's KDException, which lets a
        // client see how each kind of failure is reported.
        if (sleep == 88) {
            //用于测试运行时异常
            throw new NullPointerException();
        }

        if (sleep == 99) {
            //用于测试内部抛出异常
            throw new KDException("testException");
        }
        // 666 starts a new ApiAggrService and adds a note to the returned text instead of failing.
        if (sleep == 666) {
            //启动ApiAggr服务
            ApiAggrService apiAggrService = new ApiAggrService();
            apiAggrService.start();
            str += " apiAggrService has been started. ";
        }
        return CustomApiResult.success(str);
    }

    @ApiPostMapping(value = "/updateCustomerTest", desc = "更新单个客户")
    public CustomApiResult<CustomDemo2Model> updateCustomerTest(
            @Valid @NotNull @ApiParam("客户") CustomDemo2Model model) {
        // A null model is not rejected here; it is returned as null data in a success result.
        if (model != null) {
            model.setName("DemoUser2-" + ID.genStringId());
        }
        return CustomApiResult.success(model);
    }

    @ApiPostMapping(value = "/updateCustomersTest", desc = "批量更新客户")
    public CustomApiResult<CustomDemo2Model[]> updateCustomersTest(
            @Valid @NotNull @ApiParam("客户") CustomDemo2Model[] models) {
        if (models != null
                && models.length >= 1) {
            // Only the first element is renamed and the other elements are returned unchanged; an
            // empty array is returned as it came.
            models[0].setName("DemoUser3-" + ID.genStringId());
        }
        return CustomApiResult.success(models);
    }

    //endregion 各种方法测试

    @ApiPostMapping(value = "/getExceptionTest", desc = "设置响应异常代码")
    public CustomApiResult<String> getExceptionTest(
            @ApiParam("是否抛出抛出异常") boolean throwException,
            @NotNull @ApiParam("异常信息") String message) {
        if (throwException) {
            // The message sent by the client becomes the exception text, reported under
            // ApiErrorCode.Data_Invalid.
            throw new OpenApiException(ApiErrorCode.Data_Invalid, message);
        }
        return CustomApiResult.success("执行成功");
    }

    @ApiPostMapping(value = "/uploadFile", desc = "上传文件流")
    public CustomApiResult<String> uploadFile(@ApiParam("订单号") String billNo,
                                              @ApiParam("文件流") OpenApiFile file1) {
        // Requires a bill number and a file with data; otherwise the response status is set to 406
        // and business code 900101 is returned.
        if (StringUtil.isEmpty(billNo)
                || file1 == null
                || file1.getFileData() == null) {
            ServiceApiContext.getResponse().setHttpStatus(HttpStatus.NOT_ACCEPTABLE.getStatusCode());
            return CustomApiResult.fail("900101", "billNo and file1 cannot be null.");
        }
        // Example: bill "A1" with a 3-byte a.txt gives
        // "OrderNo:A1,FileNamea.txt,FileType:<type>,FileLength(bytes)3".
        String msg = "OrderNo:" + billNo +
                ",FileName" + file1.getFileName() +
                ",FileType:" + file1.getContentType() +
                ",FileLength(bytes)" + file1.getFileData().length;
        return CustomApiResult.success(msg);
    }

    @ApiPostMapping(value = "/processFile", desc = "处理文件流")
    public CustomApiResult<OpenApiFile> processFile(@ApiParam("订单号") String billNo,
                                                    @ApiParam("文件流") OpenApiFile file1) {
        if (StringUtil.isEmpty(billNo)
                || file1 == null
                || file1.getFileData() == null) {
            ServiceApiContext.getResponse().setHttpStatus(HttpStatus.NOT_ACCEPTABLE.getStatusCode());
            return CustomApiResult.fail("900101", "billNo and file1 cannot be null.");
        }
        // The check is a substring match, so "notes.txt.bak" passes as well as "notes.txt".
        if (!file1.getFileName().contains(".txt")) {
            ServiceApiContext.getResponse().setHttpStatus(HttpStatus.NOT_ACCEPTABLE.getStatusCode());
            return CustomApiResult.fail("900102", "Only text file is allowed.");
        }
        try {
            String msg = "OrderNo:" + billNo + ", Date:" + (new Date()).toString() + " \n\r";
            // The header line is encoded as UTF-8 and placed before the uploaded bytes; for a
            // 17-byte header and a 100-byte file the new array is 117 bytes, header at 0–16 and
            // file from 17.
            byte[] message = msg.getBytes(Charset.forName("UTF-8"));
            byte[] resultFileData = new byte[file1.getFileData().length + message.length];
            System.arraycopy(message, 0, resultFileData, 0, message.length);
            System.arraycopy(file1.getFileData(), 0, resultFileData, message.length, file1.getFileData().length);
            // The returned file is named by prefixing "New" to the uploaded name and is sent as
            // text/plain.
            OpenApiFile result = new OpenApiFile("New" + file1.getFileName(),
                    "text/plain", true, resultFileData);
            return CustomApiResult.success(result);
        } catch (Exception ex) {
            // Any exception while building the file is reported as status 400 with its message.
            ServiceApiContext.getResponse().setHttpStatus(HttpStatus.BAD_REQUEST.getStatusCode());
            return CustomApiResult.fail("400", "ErrorMessage：" + ex.getMessage());
        }
    }

    @ApiPostMapping(value = "/fileHandle", desc = "多文件处理")
    public CustomApiResult<String> fileHandle(@ApiParam("str") String str,
                                              @ApiParam("file") OpenApiFile file,
                                              @ApiParam("file1") OpenApiFile file1,
                                              @ApiParam("fileList") List<OpenApiFile> fileList,
                                              @ApiParam("fileList1") List<OpenApiFile> fileList1) {
        StringBuilder builder = new StringBuilder();

        // Each part that is present adds a label, its value and a "----" separator; with no inputs
        // the result is an empty string.
        if (StringUtil.isNotEmpty(str)) {
            builder.append("str:")
                    .append(str).append("----");
        }
        if (file != null) {
            builder.append("file name:")
                    .append(file.getFileName()).append("----");

        }
        if (file1 != null) {
            builder.append("file1 name:")
                    .append(file1.getFileName()).append("----");
        }

        if (CollectionUtil.isNotEmpty(fileList)) {
            StringBuilder sb = new StringBuilder();
            // File names are joined with ", " and no trailing separator, so a.txt and b.txt give
            // "fileList count:2----fileList name:a.txt, b.txt----".
            for (int i = 0; i < fileList.size(); i++) {
                sb.append(fileList.get(i).getFileName());
                if (i < fileList.size() - 1) {
                    sb.append(", ");
                }
            }

            builder.append("fileList count:")
                    .append(fileList.size()).append("----");
            builder.append("fileList name:")
                    .append(sb).append("----");
        }

        if (CollectionUtil.isNotEmpty(fileList1)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < fileList1.size(); i++) {
                sb.append(fileList1.get(i).getFileName());
                if (i < fileList1.size() - 1) {
                    sb.append(", ");
                }
            }

            builder.append("fileList1 count:")
                    .append(fileList1.size()).append("----");
            builder.append("fileList1 name:")
                    .append(sb).append("----");
        }

        return CustomApiResult.success(builder.toString());
    }
}
