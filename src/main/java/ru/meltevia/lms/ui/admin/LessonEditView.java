/*
 * Lets an admin edit the lessons of a chosen course, plus each lesson's uploaded file materials
 * and tasks. Choosing a course loads its lessons. Choosing a lesson fills the lesson form and
 * loads its materials and tasks. Choosing a task fills the task form. The action buttons read the
 * shared selectedLesson and selectedTask fields. Each action runs inside
 * UiNotifications.runWithBusinessNotifications, then clears its form and reloads the affected
 * grids. Upload metadata captured when an upload succeeds is kept in fields until "add material"
 * sends it together with the buffered file content.
 */
package ru.meltevia.lms.ui.admin;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.component.upload.receivers.MemoryBuffer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import ru.meltevia.lms.course.Course;
import ru.meltevia.lms.course.CourseService;
import ru.meltevia.lms.course.FileMaterial;
import ru.meltevia.lms.course.Lesson;
import ru.meltevia.lms.course.LessonForm;
import ru.meltevia.lms.course.LessonService;
import ru.meltevia.lms.course.Task;
import ru.meltevia.lms.course.TaskForm;
import ru.meltevia.lms.course.TaskService;
import ru.meltevia.lms.course.TaskType;
import ru.meltevia.lms.files.FileUpload;
import ru.meltevia.lms.ui.MainLayout;
import ru.meltevia.lms.ui.UiNotifications;

@Route(value = "admin/lessons", layout = MainLayout.class)
@PageTitle("Уроки")
@RolesAllowed("ADMIN")
public class LessonEditView extends VerticalLayout {

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; the package-private constructor uses this limit instead
     * of the configured property.
     */
    static final int DEFAULT_MAX_UPLOAD_SIZE_BYTES = 10 * 1024 * 1024;

    private final transient CourseService courseService;
    private final transient LessonService lessonService;
    private final transient TaskService taskService;

    private final ComboBox<Course> courseSelect = new ComboBox<>("Курс");
    private final Grid<Lesson> lessonsGrid = new Grid<>(Lesson.class, false);
    private final TextField lessonTitleField = new TextField("Название урока");
    private final TextArea lessonTextField = new TextArea("Текст урока");
    private final IntegerField lessonPositionField = new IntegerField("Позиция");
    /**
     * Holds the uploaded file's content in memory; addMaterial reads it back through
     * getInputStream, and setMaxFiles(1) keeps it to a single file.
     */
    private final MemoryBuffer materialBuffer = new MemoryBuffer();
    private final Upload materialUpload = new Upload(materialBuffer);
    private final Grid<FileMaterial> materialsGrid = new Grid<>(FileMaterial.class, false);
    private final TextField taskTitleField = new TextField("Название задания");
    private final TextArea taskDescriptionField = new TextArea("Описание задания");
    private final ComboBox<TaskType> taskTypeSelect = new ComboBox<>("Тип");
    private final TextArea expectedAnswerField = new TextArea("Допустимые ответы");
    private final Checkbox caseSensitiveCheckbox = new Checkbox("Учитывать регистр");
    private final Grid<Task> tasksGrid = new Grid<>(Task.class, false);

    /**
     * The lesson whose materials and tasks are shown; updateLesson, addMaterial and addTask all
     * require it to be non-null through requireValue.
     */
    private Lesson selectedLesson;
    private Task selectedTask;
    /**
     * Name, MIME type and size of the last successful upload, set together by the succeeded
     * listener; a null name means no file is ready and addMaterial rejects the request.
     */
    private String uploadedMaterialName;
    private String uploadedMaterialMimeType;
    // -1 while no file has been uploaded
    private long uploadedMaterialSizeBytes = -1L;
    /**
     * Kept as an int because Upload.setMaxFileSize takes an int; toUploadMaxFileSize checks the
     * range before narrowing.
     */
    private final int maxUploadSizeBytes;

    /**
     * Builds the view with the 10 MB default limit, so no upload-size property is needed.
     */
    LessonEditView(CourseService courseService, LessonService lessonService, TaskService taskService) {
        this(courseService, lessonService, taskService, DEFAULT_MAX_UPLOAD_SIZE_BYTES);
    }

    /**
     * The configured limit arrives as a long. A zero, negative or above-Integer.MAX_VALUE value
     * makes construction fail with IllegalArgumentException. The order of components in add() is
     * their order on the page.
     */
    @Autowired
    public LessonEditView(CourseService courseService,
                          LessonService lessonService,
                          TaskService taskService,
                          @Value("${lomt.files.max-upload-size-bytes}") long maxUploadSizeBytes) {
        this.courseService = courseService;
        this.lessonService = lessonService;
        this.taskService = taskService;
        // Must be assigned before configureMaterialUpload runs, because that method passes this
        // value to setMaxFileSize.
        this.maxUploadSizeBytes = toUploadMaxFileSize(maxUploadSizeBytes);

        setPadding(true);
        setSpacing(true);

        configureCourseSelect();
        configureLessonGrid();
        configureMaterialUpload();
        configureMaterialGrid();
        configureTaskGrid();

        add(
                new H1("Уроки"),
                courseSelect,
                new H2("Содержание урока"),
                lessonForm(),
                lessonActions(),
                lessonsGrid,
                new H2("Файловые материалы"),
                materialForm(),
                new Button("Добавить материал", event -> addMaterial()),
                materialsGrid,
                new H2("Задания и автотесты"),
                taskForm(),
                taskActions(),
                tasksGrid
        );
        // Courses are loaded last; no course is selected at first, so the lesson grid starts
        // empty.
        refreshCourses();
    }

    private void configureCourseSelect() {
        courseSelect.setItemLabelGenerator(AdminViewSupport::courseLabel);
        courseSelect.setWidthFull();
        // Drops the lesson selection, the forms and the detail grids before loading the new
        // course's lessons, so no action can still target a lesson of the previous course.
        courseSelect.addValueChangeListener(event -> {
            clearLessonSelection();
            refreshLessons();
        });
    }

    private void configureLessonGrid() {
        lessonsGrid.addColumn(Lesson::getPosition).setHeader("Позиция").setAutoWidth(true);
        lessonsGrid.addColumn(Lesson::getTitle).setHeader("Название").setAutoWidth(true);
        lessonsGrid.addColumn(Lesson::getTextContent).setHeader("Текст").setFlexGrow(1);
        // Deselecting a row delivers null, which selectLesson treats as "no lesson" and clears the
        // lesson form.
        lessonsGrid.asSingleSelect().addValueChangeListener(event -> selectLesson(event.getValue()));
    }

    private void configureMaterialGrid() {
        materialsGrid.addColumn(FileMaterial::getOriginalName).setHeader("Файл").setAutoWidth(true);
        materialsGrid.addColumn(FileMaterial::getStoragePath).setHeader("Путь").setFlexGrow(1);
        materialsGrid.addColumn(FileMaterial::getMimeType).setHeader("MIME").setAutoWidth(true);
        materialsGrid.addColumn(FileMaterial::getSizeBytes).setHeader("Размер").setAutoWidth(true);
    }

    private void configureMaterialUpload() {
        materialUpload.setMaxFiles(1);
        materialUpload.setMaxFileSize(maxUploadSizeBytes);
        materialUpload.setDropAllowed(true);
        materialUpload.setWidthFull();
        // Records only the file's metadata; the content stays in materialBuffer until addMaterial
        // reads it.
        materialUpload.addSucceededListener(event -> {
            uploadedMaterialName = event.getFileName();
            uploadedMaterialMimeType = event.getMIMEType();
            uploadedMaterialSizeBytes = event.getContentLength();
        });
        // Removing the file from the upload list resets the metadata, so addMaterial then reports
        // a missing file.
        materialUpload.addFileRemovedListener(event -> clearUploadedMaterial());
    }

    private void configureTaskGrid() {
        taskTypeSelect.setItems(TaskType.values());
        // TEXT_ASSIGNMENT is the starting type, and clearTaskForm restores it.
        taskTypeSelect.setValue(TaskType.TEXT_ASSIGNMENT);
        expectedAnswerField.setHelperText("Для автотеста: один ответ или несколько допустимых ответов, каждый с новой строки.");
        expectedAnswerField.setMinHeight("8rem");
        tasksGrid.addColumn(Task::getTitle).setHeader("Название").setAutoWidth(true);
        tasksGrid.addColumn(Task::getType).setHeader("Тип").setAutoWidth(true);
        tasksGrid.addColumn(Task::getExpectedAnswer).setHeader("Допустимые ответы").setAutoWidth(true);
        tasksGrid.addColumn(Task::isCaseSensitive).setHeader("Регистр").setAutoWidth(true);
        tasksGrid.asSingleSelect().addValueChangeListener(event -> selectTask(event.getValue()));
    }

    private FormLayout lessonForm() {
        lessonPositionField.setMin(1);
        lessonPositionField.setStepButtonsVisible(true);

        FormLayout form = new FormLayout(lessonTitleField, lessonTextField, lessonPositionField);
        // One column below 640px of width, three columns from 640px up; taskForm uses the same
        // breakpoints.
        form.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("640px", 3)
        );
        return form;
    }

    private HorizontalLayout lessonActions() {
        Button createButton = new Button("Создать урок", event -> addLesson());
        Button updateButton = new Button("Сохранить урок", event -> updateLesson());

        HorizontalLayout actions = new HorizontalLayout(createButton, updateButton);
        actions.setSpacing(true);
        return actions;
    }

    private FormLayout materialForm() {
        FormLayout form = new FormLayout(materialUpload);
        form.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));
        return form;
    }

    private FormLayout taskForm() {
        FormLayout form = new FormLayout(
                taskTitleField,
                taskDescriptionField,
                taskTypeSelect,
                expectedAnswerField,
                caseSensitiveCheckbox
        );
        form.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("640px", 3)
        );
        return form;
    }

    private HorizontalLayout taskActions() {
        Button createButton = new Button("Создать задание", event -> addTask());
        Button updateButton = new Button("Сохранить задание", event -> updateTask());

        HorizontalLayout actions = new HorizontalLayout(createButton, updateButton);
        actions.setSpacing(true);
        return actions;
    }

    private void refreshCourses() {
        courseSelect.setItems(courseService.listCourses());
    }

    /**
     * Without a selected course the grid is emptied instead of being queried.
     */
    private void refreshLessons() {
        Course course = courseSelect.getValue();
        if (course == null) {
            lessonsGrid.setItems(List.of());
            return;
        }
        lessonsGrid.setItems(lessonService.listCourseLessons(course.getId()));
    }

    /**
     * Both detail grids are loaded by the selected lesson's id; with no lesson they are emptied.
     */
    private void refreshLessonDetails() {
        if (selectedLesson == null) {
            materialsGrid.setItems(List.of());
            tasksGrid.setItems(List.of());
            return;
        }
        materialsGrid.setItems(lessonService.listLessonMaterials(selectedLesson.getId()));
        tasksGrid.setItems(taskService.findTasksByLesson(selectedLesson.getId()));
    }

    /**
     * Switching lessons drops the task selection and empties the task form, so the task form can
     * no longer save to a task of the previously selected lesson.
     */
    private void selectLesson(Lesson lesson) {
        selectedLesson = lesson;
        selectedTask = null;
        clearTaskForm();
        if (lesson == null) {
            clearLessonForm();
        } else {
            lessonTitleField.setValue(lesson.getTitle());
            lessonTextField.setValue(lesson.getTextContent());
            lessonPositionField.setValue(lesson.getPosition());
        }
        refreshLessonDetails();
    }

    private void selectTask(Task task) {
        selectedTask = task;
        if (task == null) {
            clearTaskForm();
            return;
        }

        taskTitleField.setValue(task.getTitle());
        taskDescriptionField.setValue(task.getDescription());
        taskTypeSelect.setValue(task.getType());
        // A missing expected answer is shown as an empty field.
        expectedAnswerField.setValue(task.getExpectedAnswer() == null ? "" : task.getExpectedAnswer());
        caseSensitiveCheckbox.setValue(task.isCaseSensitive());
    }

    /**
     * The selection is cleared and the grid reloaded only after addLesson returns, so if the
     * service or requireValue fails, the admin's input stays in the form.
     */
    private void addLesson() {
        UiNotifications.runWithBusinessNotifications(() -> {
            Course course = AdminViewSupport.requireValue(courseSelect.getValue(), "Course");
            lessonService.addLesson(course.getId(), lessonFormValue());
            clearLessonSelection();
            refreshLessons();
        });
    }

    /**
     * After a successful save the whole lesson selection is dropped, so saving again requires
     * picking the lesson again.
     */
    private void updateLesson() {
        UiNotifications.runWithBusinessNotifications(() -> {
            Lesson lesson = AdminViewSupport.requireValue(selectedLesson, "Lesson");
            lessonService.updateLesson(lesson.getId(), lessonFormValue());
            clearLessonSelection();
            refreshLessons();
        });
    }

    /**
     * Builds a FileUpload from the stored metadata plus the buffered stream. The name and size are
     * set together, so once the name check passes, the size is the real content length and not -1.
     * On success, the metadata and the upload list are reset.
     */
    private void addMaterial() {
        UiNotifications.runWithBusinessNotifications(() -> {
            Lesson lesson = AdminViewSupport.requireValue(selectedLesson, "Lesson");
            String fileName = AdminViewSupport.requireValue(uploadedMaterialName, "File");
            lessonService.addUploadedFileMaterial(lesson.getId(), new FileUpload(
                    fileName,
                    uploadedMaterialMimeType,
                    uploadedMaterialSizeBytes,
                    materialBuffer.getInputStream()
            ));
            clearMaterialForm();
            refreshLessonDetails();
        });
    }

    /**
     * The new task is attached to the selected lesson, and then that lesson's task list is
     * reloaded.
     */
    private void addTask() {
        UiNotifications.runWithBusinessNotifications(() -> {
            Lesson lesson = AdminViewSupport.requireValue(selectedLesson, "Lesson");
            taskService.createTask(lesson.getId(), taskFormValue());
            clearTaskForm();
            refreshLessonDetails();
        });
    }

    private void updateTask() {
        UiNotifications.runWithBusinessNotifications(() -> {
            Task task = AdminViewSupport.requireValue(selectedTask, "Task");
            taskService.updateTask(task.getId(), taskFormValue());
            // Dropping the task selection means the next "save task" needs a task to be picked
            // again.
            selectedTask = null;
            clearTaskForm();
            refreshLessonDetails();
        });
    }

    /**
     * The position is required; title and text are passed through as typed.
     */
    private LessonForm lessonFormValue() {
        Integer position = AdminViewSupport.requireValue(lessonPositionField.getValue(), "Lesson position");
        return new LessonForm(lessonTitleField.getValue(), lessonTextField.getValue(), position);
    }

    /**
     * The type must be chosen; Boolean.TRUE.equals turns a null checkbox value into false.
     */
    private TaskForm taskFormValue() {
        return new TaskForm(
                taskTitleField.getValue(),
                taskDescriptionField.getValue(),
                AdminViewSupport.requireValue(taskTypeSelect.getValue(), "Task type"),
                expectedAnswerField.getValue(),
                Boolean.TRUE.equals(caseSensitiveCheckbox.getValue())
        );
    }

    /**
     * Resets all selection state, all three forms and both detail grids; runs after a lesson is
     * created or updated and whenever the course changes.
     */
    private void clearLessonSelection() {
        selectedLesson = null;
        selectedTask = null;
        lessonsGrid.deselectAll();
        clearLessonForm();
        clearMaterialForm();
        clearTaskForm();
        materialsGrid.setItems(List.of());
        tasksGrid.setItems(List.of());
    }

    private void clearLessonForm() {
        lessonTitleField.clear();
        lessonTextField.clear();
        lessonPositionField.clear();
    }

    private void clearMaterialForm() {
        clearUploadedMaterial();
        materialUpload.clearFileList();
    }

    /**
     * -1 marks "no file uploaded", matching the field's initial value.
     */
    private void clearUploadedMaterial() {
        uploadedMaterialName = null;
        uploadedMaterialMimeType = null;
        uploadedMaterialSizeBytes = -1L;
    }

    private void clearTaskForm() {
        taskTitleField.clear();
        taskDescriptionField.clear();
        taskTypeSelect.setValue(TaskType.TEXT_ASSIGNMENT);
        expectedAnswerField.clear();
        caseSensitiveCheckbox.clear();
    }

    /**
     * Checks the range before narrowing, so Math.toIntExact cannot overflow here. For example,
     * 10485760 returns 10485760, while 0 or 3000000000 throws IllegalArgumentException.
     */
    private static int toUploadMaxFileSize(long maxUploadSizeBytes) {
        if (maxUploadSizeBytes <= 0 || maxUploadSizeBytes > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Max upload size must be between 1 and 2147483647 bytes");
        }
        return Math.toIntExact(maxUploadSizeBytes);
    }
}
