package cn.bravenex.jbcc;

/**
 * Stand-in for the maker's chain library (not available here): a call's status, entity and message.
 */
public class Result<T> {

    public enum Status {
        SUCCESS, FAIL, TIMEOUT
    }

    private Status status;

    private T entity;

    private String msg;

    public static <T> Result<T> success(T entity) {
        Result<T> result = new Result<>();
        result.setStatus(Status.SUCCESS);
        result.setEntity(entity);
        return result;
    }

    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }

    public boolean isFail() {
        return status == Status.FAIL;
    }

    public boolean isTimeout() {
        return status == Status.TIMEOUT;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public T getEntity() {
        return entity;
    }

    public void setEntity(T entity) {
        this.entity = entity;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

}
