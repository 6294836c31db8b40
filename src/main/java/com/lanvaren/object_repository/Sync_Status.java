/*
 * Records one sync task's name, id, integer status and start and end time strings. The static
 * fields give a default task name and id and the two status codes 0 and 1. getStatus_description
 * derives its text from status alone and never reads the status_description field.
 */
package com.lanvaren.object_repository;

public class Sync_Status {


    public static String GENERIC_TASK_NAME = "GENERIC_TASK";
    public static String GENERIC_TASK_ID = "1";
    public static int READY_TO_PERFORM_SYNC = 0;
    public static int PERFORMING_TASK = 1;

    private String task_name;
    private String task_id;
    private int status;
    private String status_description;

    private String start_time;
    private String end_time;

    public void setTask_name(String task_name){
        this.task_name = task_name;
    }

    public String getTask_name(){
        return this.task_name;
    }

    public void setTask_id(String task_id){
        this.task_id = task_id;
    }

    public String getTask_id(){
        return this.task_id;
    }

    public void setStatus(int status){
        this.status = status;
    }

    public int getStatus(){
        return this.status;
    }

    public String getStatus_description(){
        String output = "";
        // Any positive status reads as PERFORMING_TASK, so status 2 gives it too; zero or a
        // negative value reads as READY_TO_PERFORM_SYNC.
        if (this.getStatus() > 0) {
            output = "PERFORMING_TASK";
        }
        else{
            output = "READY_TO_PERFORM_SYNC";
        }
        return output;
    }

    public void setStart_time(String time){
        this.start_time = time;
    }

    public String getStart_time(){
        return this.start_time;
    }

    public void setEnd_time(String time){
        this.end_time = time;
    }

    public String getEnd_time(){
        return this.end_time;
    }

}
