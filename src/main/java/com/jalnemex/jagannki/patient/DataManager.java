/*
 * Keeps the app's data in memory in one shared instance: lists of staff, appointments and tracking
 * responses, filled with sample entries the first time the instance is requested. Callers get it
 * through getInstance and then read the lists directly. They can also add blank records and fill
 * them in by index, find staff by name, and filter or count appointments per staff member. Each
 * appointment points to the StaffInfo object it holds, so staff must be added before the sample
 * appointments are built. Nothing is saved, so changes last only as long as the instance.
 */
package com.jalnemex.jagannki.patient;

import com.jalnemex.jagannki.patient.vo.CustomerTrackingResponseVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataManager {

    /**
     * Stays null until the first getInstance call creates it.
     */
    private static DataManager ourInstance = null;
    private List<StaffInfo> staffs;
    private List<AppointmentInfo> appointments;
    private List<CustomerTrackingResponseVO> customerTrackingResponseVOS;

    private DataManager() {
            staffs = new ArrayList<StaffInfo>();
            appointments = new ArrayList<AppointmentInfo>();
            customerTrackingResponseVOS = new ArrayList<CustomerTrackingResponseVO>();
    }

    public static DataManager getInstance() {
        if(ourInstance == null) {
            // The instance is stored before the initializers run because
            // initializeExampleAppointments calls getInstance itself. That nested call finds
            // ourInstance already set and returns it instead of building a second instance. Staff
            // are added first so the name lookups for the sample appointments find them.
            ourInstance = new DataManager();
            ourInstance.initializeStaffs();
            ourInstance.initializeExampleAppointments();
            ourInstance.initializeCustomerTrackingResponse();
        }
        return ourInstance;

    }

    public List<AppointmentInfo> getAppointments() {
        return appointments;
    }

    public int createNewAppointment() {
        // Adds a record with every field null and returns its index, so the caller can fill it in
        // through getAppointments().get(index). With the seven sample appointments, the first call
        // returns 7.
        AppointmentInfo appointment = new AppointmentInfo(null,null,null,null,null,null,null, null);
        appointments.add(appointment);
        return appointments.size() - 1;
    }

    public int createNewStaff() {
        StaffInfo staff = new StaffInfo(null,null,null,null);
        staffs.add(staff);
        return staffs.size() - 1;
    }

    /**
     * Uses AppointmentInfo.equals and returns the first matching index, or -1 when none matches.
     * The argument must not be null, because equals is called on it.
     */
    public int findAppointment(AppointmentInfo appointment) {
        for(int i=0; i < appointments.size(); i++) {
            if(appointment.equals(appointments.get(i))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * List.remove moves every later element down one place, so indices taken earlier from
     * createNewAppointment or findAppointment may then point to a different record. An index
     * outside the list throws IndexOutOfBoundsException.
     */
    public void removeAppointment (int position) {
        appointments.remove(position);
    }

    public void removeStaff (int position) {staffs.remove(position);}


    /**
     * Returns the stored list itself, so changes a caller makes are seen by every other user of
     * the instance.
     */
    public List<StaffInfo> getStaffs() {
        return staffs;
    }

    /**
     * Returns the first staff member whose name equals staffName, or null if none does. A null
     * staffName throws, because equals is called on it.
     */
    public StaffInfo getStaff(String staffName) {
        for(StaffInfo staff : staffs) {
            if(staffName.equals(staff.getStaffName())) {
                return staff;
            }
        }

        return null;
    }

    /**
     * Keeps appointments whose staff equals the given one, in list order; staff must not be null.
     * The result is a new list, so removing from it leaves the stored appointments as they are.
     */
    public List<AppointmentInfo> getAppointments(StaffInfo staff) {
        List<AppointmentInfo> appointmentsForStaff = new ArrayList<AppointmentInfo>();

        for(AppointmentInfo appointment : appointments) {
            if(staff.equals(appointment.getStaff())) {
                appointmentsForStaff.add(appointment);
            }
        }

        return appointmentsForStaff;
    }

    public List<CustomerTrackingResponseVO> getCustomerTrackingResponses (){
        return customerTrackingResponseVOS;
    }

    /**
     * Get the number of appointments for a given staff member
     *
     * @return The number of appointments for the given staff member
     */
    public int getAppointmentCount(StaffInfo staff) {
        // Uses the same test as getAppointments(StaffInfo), so it always equals that list's size.
        // With the sample data, Clara gives 5 and Alice 1.
        int count = 0;

        for(AppointmentInfo appointment : appointments) {
            if(staff.equals(appointment.getStaff())) {
                count += 1;
            }
        }

        return count;
    }

    private void initializeStaffs () {
        staffs.add(initializeStaff1());
        staffs.add(initializeStaff2());
        staffs.add(initializeStaff3());

    }

    /**
     * Finds the three sample staff by name, so initializeStaffs must run first; a name that isn't
     * found leaves those appointments with a null staff. Because the method is public, calling it
     * again adds the same seven appointments a second time.
     */
    public void initializeExampleAppointments() {
        DataManager dataManager = DataManager.getInstance();
        StaffInfo alice = dataManager.getStaff("Alice");
        StaffInfo brian = dataManager.getStaff("Brian");
        StaffInfo clara = dataManager.getStaff("Clara");
        appointments.add(new AppointmentInfo("Asha Menon","5550100001","123","12/11/2018","2:30",alice,"cold","In-Progress"));
        appointments.add(new AppointmentInfo("Farah Iqbal","5550100002","345","29/09/2018","4:00",brian,"fever","New"));
        appointments.add(new AppointmentInfo("Lata Verma","5550100003","156","31/12/2018","6:00",clara,"headache","New"));
        appointments.add(new AppointmentInfo("Deepa Nair","5550100004","156","31/12/2018","7:00",clara,"headache","New"));
        appointments.add(new AppointmentInfo("Geeta","5550100005","156","31/12/2018","8:00",clara,"headache","New"));
        appointments.add(new AppointmentInfo("Mohit","5550100006","156","31/12/2018","9.30",clara,"headache","New"));
        appointments.add(new AppointmentInfo("Vikram","5550100007","156","31/12/2018","10.30",clara,"headache","New"));

    }

    /**
     * Each response gets the time this method runs as its appointment time; calling it again adds
     * duplicates.
     */
    public void initializeCustomerTrackingResponse(){
        CustomerTrackingResponseVO org1 = new CustomerTrackingResponseVO();
        org1.setOrganisationName("Bloom Clinic");
        org1.setStaffName("Nora");
        org1.setAppointmentDateTime(new Date());
        org1.setCurrentPosition(5l);
        org1.setStatus("PENDING");
        org1.setOrganisationAddress("Bloom Womens Clinic, 2nd Main Rd, East of NGEF Layout, Kasturi Nagar, Bengaluru, Karnataka 560043");
        org1.setOrganisationContactNumber("5550100099");

        CustomerTrackingResponseVO org2 = new CustomerTrackingResponseVO();
        org2.setOrganisationName("Pediacare");
        org2.setStaffName("Arjun");
        org2.setAppointmentDateTime(new Date());
        org2.setCurrentPosition(50l);
        org2.setStatus("PENDING");
        org2.setOrganisationAddress("Ovum Hospital, 220, 7th Main Rd, HRBR Layout 1st Block, HRBR Layout, Banswadi, Bengaluru, Karnataka 560043");
        org2.setOrganisationContactNumber("5550100099");

        CustomerTrackingResponseVO org3 = new CustomerTrackingResponseVO();
        org3.setOrganisationName("Twinkle");
        org3.setStaffName("Leela");
        org3.setAppointmentDateTime(new Date());
        org3.setCurrentPosition(30l);
        org3.setStatus("CANCELLED");
        org3.setOrganisationAddress("Jayadeva hospital, Bannerghatta Main Rd, Phase 3, Jayanagara 9th Block, Jayanagar, Bengaluru, Karnataka 560069");
        org3.setOrganisationContactNumber("5550100099");


        customerTrackingResponseVOS.add(org1);
        customerTrackingResponseVOS.add(org2);
        customerTrackingResponseVOS.add(org3);
    }
    
    /**
     * These names must match the strings looked up in initializeExampleAppointments.
     */
    private StaffInfo initializeStaff1 () {
	    return new StaffInfo ("Alice","5550100011", "alice@mail.example","General Medicine");
    }

    private StaffInfo initializeStaff2 () {
        return new StaffInfo ("Brian","5550100012", "brian@mail.example","ENT");
    }

    private StaffInfo initializeStaff3 () {
        return new StaffInfo ("Clara", "5550100013", "clara@mail.example","Pediatrics");
    }

    /**
     * Matches on the name string, so two staff with the same name share results. A null argument
     * matches staff whose name is null. Appointments whose staff is null are skipped.
     */
    public List<AppointmentInfo> getAppointmentsForStaff(String staff) {
        List<AppointmentInfo> staffAppointments = new ArrayList<AppointmentInfo>();
        for(AppointmentInfo appointment : appointments) {
            if (appointment.getStaff() == null) {
                continue;
            }
            String staffName = appointment.getStaff().getStaffName();
            if (staff != null ? staff.equals(staffName) : staffName == null) {
                staffAppointments.add(appointment);
            }
        }
        return staffAppointments;
    }

    public String getCurrentUserEmail() {
        return "sam.porter@mail.example";
    }

    public String getCurrentUserName() {
        return "Sam Porter";
    }
}
